// Stand-in for the outside download engine: its HTTP service and connection types.
package com.ss.android.socialbase.downloader.i

import com.ss.android.socialbase.downloader.g.e
import java.io.InputStream

/** The HTTP service: a connection for the url, or null when there is none. */
interface h {
    fun a(chunkCount: Int, url: String?, headers: List<e>?): g?
}

/** A connection: b_() the body, a(name) a header, a() the status code, b() cancel, d() release. */
interface g {
    fun b_(): InputStream
    fun a(headKey: String): String?
    fun a(): Int
    fun b()
    fun d()

    /** A new speed limit in bytes per second, 0 for none. */
    fun a(throttleNetSpeed: Long)
}

abstract class a : g
