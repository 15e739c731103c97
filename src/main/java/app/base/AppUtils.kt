package app.base

/**
 * Reads the property on every call, so later changes to it are seen.
 */
object AppUtils {
    /** The platform's user agent; null where it has none. */
    fun getUserAgent(): String? = System.getProperty("http.agent")
}
