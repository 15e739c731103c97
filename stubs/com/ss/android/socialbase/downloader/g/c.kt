// Stand-in for the outside download engine: a task's record and a request header.
package com.ss.android.socialbase.downloader.g

import com.ss.android.socialbase.downloader.e.a
import org.json.JSONObject
import java.util.concurrent.CopyOnWriteArrayList

class e(private val name: String, private val value: String) {
    fun a() = name
    fun b() = value
}

/** What a request asked for, and how its download stands; the status is positive while it runs. */
class c internal constructor() {
    internal var id = 0
    internal var url: String? = null
    internal var backupUrls: List<String>? = null
    internal var name: String? = null
    internal var savePath: String? = null
    internal var md5: String? = null
    internal var taskKey: String? = null
    internal var progressCount = 100
    internal var retries = 0
    internal var expectLength = 0L
    internal var onlyWifi = false
    internal var extra: JSONObject? = null

    // Kept as given; the stand-in has no network types.
    internal var mValue: String? = null
    internal var sValue = false
    internal val listeners = CopyOnWriteArrayList<com.ss.android.socialbase.downloader.d.c>()

    @Volatile internal var speed = 0L
    @Volatile internal var status = 0
    @Volatile internal var curBytes = 0L
    @Volatile internal var totalBytes = 0L
    @Volatile internal var currentUrl: String? = null
    @Volatile internal var exception: a? = null
    @Volatile internal var conn: com.ss.android.socialbase.downloader.i.g? = null
    @Volatile internal var worker: Thread? = null

    fun i() = id
    fun l() = url
    fun V() = currentUrl
    fun j() = name
    fun m() = savePath
    fun av() = curBytes
    fun ax() = totalBytes
    fun t() = status
    fun be() = status == -3
    fun bD() = exception
}
