package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

import f.a.a.b
import f.a.a.d_2

/**
 * Always returns 250 for any input, including null.
 */
object FixedDurationProvider : b {

    override fun a(input: d_2?): Int = 250
}
