/*
 * Holders for an HTTP response's status, header pairs and body; TypedBody yields a stream.
 */
package app.base

import java.io.InputStream

class HttpHeader(val name: String?, val value: String?)

fun interface TypedBody {
    fun inputStream(): InputStream
}

class RetrofitResponse(val statusCode: Int, val headers: List<HttpHeader>?, val body: Any?)
