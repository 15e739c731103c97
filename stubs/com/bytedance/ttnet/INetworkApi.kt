// Stand-in for the outside network library: only what this module calls, on HttpURLConnection.
package com.bytedance.ttnet

import app.base.HttpHeader
import app.base.RetrofitResponse
import app.base.TypedBody
import com.bytedance.ttnet.http.RequestContext
import java.io.FilterInputStream
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder

interface INetworkApi {
    fun downloadFile(
        addCommonParams: Boolean, maxLength: Int, url: String, queryMap: Map<String, String>,
        headers: List<HttpHeader>, requestContext: RequestContext
    ): Call?

    interface Call {
        fun execute(): RetrofitResponse
        fun cancel()
        val isCanceled: Boolean
    }
}

/** The api bound to one base url ("scheme://host[:port]"). */
class NetworkApi(private val baseUrl: String) : INetworkApi {
    override fun downloadFile(
        addCommonParams: Boolean, maxLength: Int, url: String, queryMap: Map<String, String>,
        headers: List<HttpHeader>, requestContext: RequestContext
    ): INetworkApi.Call {
        val query = queryMap.entries.joinToString("&") {
            URLEncoder.encode(it.key, "UTF-8") + "=" + URLEncoder.encode(it.value, "UTF-8")
        }
        val target = URL(baseUrl + url + if (query.isEmpty()) "" else "?$query")
        return NetworkCall(target, headers, requestContext.throttle_net_speed)
    }
}

/** One request; its body stream keeps to the current speed limit in bytes per second. */
class NetworkCall(url: URL, private val headers: List<HttpHeader>, throttleNetSpeed: Long) :
    INetworkApi.Call {
    @Volatile
    private var throttleNetSpeed = throttleNetSpeed

    @Volatile
    override var isCanceled = false
        private set
    private val connection = url.openConnection() as HttpURLConnection

    fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        this.throttleNetSpeed = throttleNetSpeed
    }

    override fun execute(): RetrofitResponse {
        headers.forEach { connection.addRequestProperty(it.name, it.value) }
        val code = connection.responseCode
        val stream = (if (code >= 400) connection.errorStream else connection.inputStream)
            ?: InputStream.nullInputStream()
        val responseHeaders = connection.headerFields.flatMap { (name, values) ->
            values.map { HttpHeader(name, it) }
        }
        val body = Throttled(stream)
        return RetrofitResponse(code, responseHeaders, TypedBody { body })
    }

    override fun cancel() {
        isCanceled = true
        connection.disconnect()
    }

    private inner class Throttled(stream: InputStream) : FilterInputStream(stream) {
        override fun read(): Int =
            ByteArray(1).let { if (read(it, 0, 1) < 0) -1 else it[0].toInt() and 0xff }

        // Reads at most a tenth of a second's worth, then waits as long as those bytes take.
        override fun read(b: ByteArray, off: Int, len: Int): Int {
            val limit = throttleNetSpeed
            val n = super.read(b, off, if (limit > 0) minOf(len.toLong(), limit / 10 + 1).toInt() else len)
            if (n > 0 && limit > 0) Thread.sleep(n * 1000L / limit)
            return n
        }
    }
}
