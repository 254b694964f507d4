package rs.fensaria.highlanders_app.base

/**
 * Companion base of a class that has one instance, made on first use from the given argument.
 */
open class BaseSingletonWithArgument<T, A>(private val creator: (A) -> T) {

    @Volatile
    private var instance: T? = null

    fun getInstance(arg: A): T {
        // Double-checked locking: the argument is used only on the first call, and later arguments
        // are ignored.
        return instance ?: synchronized(this) {
            instance ?: creator(arg).also { instance = it }
        }
    }
}
