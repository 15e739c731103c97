/*
 * Opens a streaming HTTP download for the `h` contract and returns it as an `a` object, or null on
 * any failure. It builds a header list that always includes User-Agent and identity encoding. It
 * then splits the URL through UrlParser, looks up an INetworkApi service for the base URL and
 * executes a download call synchronously. The returned object keeps the executed call, its
 * response and one body stream, so its status, header, cancel, close and throttle methods all act
 * on that one request.
 */
package app.optional.download

import android.text.TextUtils
import app.base.AppUtils
import app.base.HttpHeader
import app.base.RetrofitResponse
import app.base.ServiceLocator
import app.base.TypedBody
import app.base.UrlParser
import app.wrapper.baselib.utility.ReflectUtils
import app.wrapper.baselib.utility.StringUtils
import com.bytedance.ttnet.INetworkApi
import com.bytedance.ttnet.http.RequestContext
import com.ss.android.socialbase.downloader.g.e
import com.ss.android.socialbase.downloader.i.a
import com.ss.android.socialbase.downloader.i.g
import com.ss.android.socialbase.downloader.i.h
import java.io.InputStream

internal class DownloadStreamFetcher : h {

    /**
     * chunkCount is passed to downloadFile unchanged. The result is null for an empty URL, a
     * missing service, a null call, an exception from execute or a null body.
     */
    override fun a(chunkCount: Int, url: String?, headers: List<e>?): g? {
        if (StringUtils.isEmpty(url)) return null

        val headerList = ArrayList<HttpHeader>()
        var userAgent = AppUtils.getUserAgent()
        if (TextUtils.isEmpty(userAgent)) {
            userAgent = userAgent + "User-Agent"
        }
        headerList.add(HttpHeader("User-Agent", userAgent))

        // The throttle comes from an "extra_throttle_net_speed" entry, and the last such entry
        // wins; with none it stays 0. That entry is still forwarded as an ordinary header below.
        var throttleNetSpeed = 0L
        headers?.forEach {
            if ("extra_throttle_net_speed" == it.a() && it.b() != null) {
                throttleNetSpeed = it.b().toLong()
            }
            headerList.add(HttpHeader(it.a(), it.b()))
        }
        // 强制使用identity 防止编码
        headerList.add(HttpHeader("Accept-Encoding", "identity"))

        // params goes to parseUrl and then to the call; a LinkedHashMap keeps its entries in
        // insertion order.
        val params: MutableMap<String, String> = LinkedHashMap()
        val domainAndPath = UrlParser.parseUrl(url, params)
        val baseUrl = domainAndPath.first
        val relativeUrl = domainAndPath.second

        // The service is looked up per base URL; if none is found, nothing is sent and the final
        // return gives null.
        val networkApi = ServiceLocator.getService(baseUrl, INetworkApi::class.java)
        val requestContext = RequestContext()
        requestContext.throttle_net_speed = throttleNetSpeed

        if (networkApi != null) {
            val requestCall = networkApi.downloadFile(
                false,
                chunkCount,
                relativeUrl,
                params,
                headerList,
                requestContext
            ) ?: return null

            // Exceptions from execute are printed and swallowed, so the caller sees only a null
            // result.
            var executed: RetrofitResponse? = null
            try {
                executed = requestCall.execute()
            } catch (e: Exception) {
                e.printStackTrace()
            }
            val response = executed ?: return null

            val typedBody = response.body as TypedBody?

            if (typedBody != null) {
                // The stream is opened once and captured; closing it is left to d().
                val inputStream = typedBody.inputStream()

                return object : a() {
                    override fun b_(): InputStream {
                        return inputStream
                    }

                    override fun a(headKey: String): String? {
                        return getHeaderValue(response.headers, headKey)
                    }

                    override fun a(): Int {
                        return response.statusCode
                    }

                    // b() only cancels the call, while d() also closes the stream. Each step in
                    // d() has its own try, so a failing cancel still lets the stream close.
                    override fun b() {
                        try {
                            requestCall.cancel()
                        } catch (ignore: Throwable) {
                            ignore.printStackTrace()
                        }
                    }

                    override fun d() {
                        try {
                            if (!requestCall.isCanceled) {
                                requestCall.cancel()
                            }
                        } catch (ignore: Throwable) {
                            ignore.printStackTrace()
                        }
                        try {
                            inputStream.close()
                        } catch (ignore: Throwable) {
                            ignore.printStackTrace()
                        }
                    }

                    // The long primitive type is named explicitly so the reflective lookup matches
                    // a setThrottleNetSpeed(long) signature rather than one taking a boxed Long.
                    override fun a(throttleNetSpeed: Long) {
                        val wrappedCall = ReflectUtils.wrap(requestCall)
                        wrappedCall.invoke(
                            "setThrottleNetSpeed",
                            arrayOf<Class<*>>(java.lang.Long.TYPE),
                            arrayOf<Any>(throttleNetSpeed)
                        )
                    }
                }
            }
        }

        return null
    }

    /**
     * Scans linearly and ignores case, so "content-length" matches "Content-Length"; the first
     * match wins. It returns null for a null list or an empty key.
     */
    private fun getHeaderValue(headers: List<HttpHeader>?, key: String?): String? {
        if (headers == null || TextUtils.isEmpty(key)) return null
        headers.forEach {
            if (key?.equals(it.name, true) == true) {
                return it.value
            }
        }
        return null
    }

}
