// Stand-in for the outside download engine: its exception.
package com.ss.android.socialbase.downloader.e

/** A failed download: a() the code, one of the kinds below, b() the message. */
class a(private val code: Int, message: String) : Exception(message) {
    fun a() = code
    fun b(): String? = message

    companion object {
        /** No connection, a status outside 2xx, or a broken transfer. */
        const val NETWORK = 1000
        const val FILE_WRITE = 1001
        const val MD5_MISMATCH = 1002
        const val LENGTH_MISMATCH = 1003
    }
}
