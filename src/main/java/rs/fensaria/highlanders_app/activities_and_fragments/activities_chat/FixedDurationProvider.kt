/*
 * Makes the video player wait a fixed 250 ms before playback, whatever player is passed.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import im.ene.toro.PlayerDispatcher
import im.ene.toro.ToroPlayer

object FixedDurationProvider : PlayerDispatcher {

    override fun getDelayToPlay(input: ToroPlayer?): Int = 250
}
