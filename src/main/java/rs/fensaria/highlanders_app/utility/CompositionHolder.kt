package rs.fensaria.highlanders_app.utility

import com.airbnb.lottie.LottieComposition
import com.airbnb.lottie.LottieListener
import rs.fensaria.highlanders_app.base.HLApp

abstract class CompositionHolder : LottieListener<LottieComposition> {
    /**
     * Stores the loaded composition in HLApp.audioWaveComposition; a null result overwrites any earlier value.
     */
    override fun onResult(composition: LottieComposition?) {
        HLApp.audioWaveComposition = composition
    }
}
