package app.base

import java.net.URI
import java.net.URLDecoder

object UrlParser {

    /**
     * Splits a url into its base ("scheme://host[:port]") and its path, and puts the query's
     * pairs, decoded, into params in their order.
     */
    fun parseUrl(url: String?, params: MutableMap<String, String>): Pair<String, String> {
        // Throws on a null or malformed url.
        val uri = URI(url)
        uri.rawQuery?.split('&')?.filter { it.isNotEmpty() }?.forEach {
            val pair = it.split('=', limit = 2)
            // A key without '=' gets an empty value; a repeated key keeps the last.
            params[decode(pair[0])] = decode(pair.getOrElse(1) { "" })
        }
        return Pair(uri.scheme + "://" + uri.rawAuthority, uri.rawPath.orEmpty())
    }

    private fun decode(text: String) = URLDecoder.decode(text, "UTF-8")
}
