package app.wrapper.baselib.utility

/** Calls a public method on the wrapped object by name; a missing or failing method is ignored. */
class ReflectUtils private constructor(private val target: Any) {

    /**
     * Public methods only, inherited included; null also when the method itself returns null.
     */
    fun invoke(name: String, parameterTypes: Array<Class<*>>, args: Array<Any>): Any? = try {
        target.javaClass.getMethod(name, *parameterTypes).invoke(target, *args)
    } catch (e: Exception) {
        null
    }

    companion object {
        fun wrap(target: Any) = ReflectUtils(target)
    }
}
