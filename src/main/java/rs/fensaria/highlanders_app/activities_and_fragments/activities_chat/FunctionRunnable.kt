/*
 * Wraps a Kotlin lambda as a Runnable for APIs that take one.
 */
package rs.fensaria.highlanders_app.activities_and_fragments.activities_chat

class FunctionRunnable(private val function: () -> Unit) : Runnable {

    override fun run() {
        function()
    }
}
