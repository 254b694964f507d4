package rs.fensaria.highlanders_app.utility

import android.animation.ValueAnimator
import android.view.View

/**
 * True for a text with at least one non-blank character.
 */
fun String?.isValid() = !this.isNullOrBlank()

/**
 * Animates the view's height to [height] ([show]) or to 0, starting after [delay] ms; a shown
 * view is hidden again after [hideAfter] ms when that is positive.
 */
fun View.animateView(duration: Long, show: Boolean, height: Int, delay: Long, hideAfter: Long = 0L) {
    // Starts from the current height, so an interrupted animation continues from where the view
    // is.
    val animator = ValueAnimator.ofInt(this.height, if (show) height else 0)
    animator.duration = duration
    animator.startDelay = delay
    animator.addUpdateListener {
        layoutParams.height = it.animatedValue as Int
        requestLayout()
    }
    animator.start()

    if (show && hideAfter > 0) {
        // The hide starts after delay + duration + hideAfter, e.g. 100 + 300 + 2000 = 2400 ms from
        // now.
        postDelayed({ animateView(duration, false, height, 0L) }, delay + duration + hideAfter)
    }
}
