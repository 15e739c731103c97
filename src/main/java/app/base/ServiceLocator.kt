package app.base

import com.bytedance.ttnet.INetworkApi
import com.bytedance.ttnet.NetworkApi

/**
 * Builds a new NetworkApi on every call; nothing is cached.
 */
object ServiceLocator {
    /** The service of the given type bound to baseUrl; null for a type it doesn't know. */
    fun <T> getService(baseUrl: String, clazz: Class<T>): T? =
        if (clazz == INetworkApi::class.java) clazz.cast(NetworkApi(baseUrl)) else null
}
