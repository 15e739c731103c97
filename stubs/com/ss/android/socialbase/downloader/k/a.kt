// Stand-in for the outside download engine: its per-task settings.
package com.ss.android.socialbase.downloader.k

import org.json.JSONObject
import java.util.concurrent.ConcurrentHashMap

object a {
    private val settings = ConcurrentHashMap<Int, JSONObject>()

    fun a(id: Int, json: JSONObject) {
        settings[id] = json
    }

    fun b(id: Int): JSONObject? = settings[id]
}
