// Stand-in for the outside download engine: only what this module calls, written from those calls.
package com.ss.android.socialbase.downloader.downloader

import android.content.Context
import com.ss.android.socialbase.downloader.d.c as Listener
import com.ss.android.socialbase.downloader.e.a as DownloadException
import com.ss.android.socialbase.downloader.g.c as Record
import com.ss.android.socialbase.downloader.g.e as Header
import com.ss.android.socialbase.downloader.i.h as HttpService
import org.json.JSONObject
import java.io.File
import java.io.FileOutputStream
import java.io.OutputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread

/**
 * Downloads each task on a daemon thread through the HTTP service it is given: the url, then each
 * backup url, each up to 1 + retries times, resuming with Range from the bytes already written.
 */
class g private constructor() {
    private val records = ConcurrentHashMap<Int, Record>()

    @Volatile
    private var httpService: HttpService? = null

    class Request internal constructor() {
        private val r = Record()

        fun c(url: String?) { r.url = url }
        fun l(taskKey: String?) { r.taskKey = taskKey }
        fun b(backupUrls: List<String>?) { r.backupUrls = backupUrls }
        fun a(name: String?) { r.name = name }
        fun d(savePath: String?) { r.savePath = savePath }
        fun i(md5: String?) { r.md5 = md5 }
        fun e(progressCount: Int) { r.progressCount = progressCount }
        fun b(retries: Int) { r.retries = retries }
        fun a(listener: Listener) { r.listeners.add(listener) }
        fun m(value: String?) { r.mValue = value }
        fun s(value: Boolean) { r.sValue = value }
        fun a(expectLength: Long) { r.expectLength = expectLength }
        fun b(onlyWifi: Boolean) { r.onlyWifi = onlyWifi }
        fun b(speed: Long) { r.speed = speed }
        fun a(extra: JSONObject) { r.extra = extra }

        /** Keeps the task under the id for its url and save path, and returns that id. */
        fun n(): Int {
            r.id = engine.a(r.url, r.savePath)
            engine.records[r.id] = r
            return r.id
        }
    }

    fun a(service: HttpService) { httpService = service }
    fun a(url: String?, savePath: String?) = "$url|$savePath".hashCode()
    fun i(id: Int): Record? = records[id]
    fun d(id: Int) = records.containsKey(id)

    /** True when a succeeded record's file is gone. */
    fun a(info: Record) = info.be() && !file(info).exists()

    fun l(id: Int) { records[id]?.let { run(it, false) } }
    fun e(id: Int) = l(id)
    fun c(id: Int) { records[id]?.let { run(it, true) } }

    fun a(id: Int) {
        val r = records[id] ?: return
        if (r.status <= 0) return
        stop(r, -2)
        r.listeners.forEach { it.e(r) }
    }

    fun a(id: Int, deleteFile: Boolean) {
        val r = records.remove(id) ?: return
        stop(r, -4)
        if (deleteFile) file(r).delete()
        r.listeners.forEach { it.g(r) }
    }

    fun a(id: Int, speed: Long) {
        val r = records[id] ?: return
        r.speed = speed
        r.conn?.a(speed)
    }

    fun m(id: Int) { records[id]?.listeners?.clear() }
    fun b(id: Int, listener: Listener) { records[id]?.listeners?.addIfAbsent(listener) }

    private fun file(r: Record) = File(r.savePath.orEmpty(), r.name.orEmpty())

    private fun run(r: Record, resume: Boolean) {
        if (!resume) r.curBytes = 0
        r.exception = null
        r.status = 1
        r.worker = thread(isDaemon = true) { work(r) }
    }

    /** Cancels the open connection and waits for the transfer to end. */
    private fun stop(r: Record, status: Int) {
        r.status = status
        r.conn?.b()
        r.worker?.takeIf { it != Thread.currentThread() }?.join()
    }

    private fun work(r: Record) {
        r.listeners.forEach { it.c(r) }
        var error = DownloadException(DownloadException.NETWORK, "no url")
        for (url in listOfNotNull(r.url) + r.backupUrls.orEmpty()) {
            repeat(1 + r.retries) {
                if (r.status <= 0) return
                try {
                    fetch(r, url)
                    if (r.status > 0) finish(r)
                    return
                } catch (x: DownloadException) {
                    error = x
                }
            }
        }
        if (r.status > 0) fail(r, error)
    }

    private fun fetch(r: Record, url: String) {
        val headers = ArrayList<Header>()
        if (r.curBytes > 0) headers.add(Header("Range", "bytes=${r.curBytes}-"))
        if (r.speed > 0) headers.add(Header("extra_throttle_net_speed", r.speed.toString()))
        val conn = io(DownloadException.NETWORK, url) { httpService?.a(1, url, headers) }
            ?: throw DownloadException(DownloadException.NETWORK, "no connection to $url")
        r.conn = conn
        try {
            val code = conn.a()
            if (code !in 200..299) throw DownloadException(DownloadException.NETWORK, "HTTP $code from $url")
            if (code != 206) r.curBytes = 0
            r.currentUrl = url
            r.totalBytes = conn.a("Content-Length")?.toLongOrNull()?.plus(r.curBytes) ?: 0
            val file = file(r)
            io(DownloadException.FILE_WRITE, file) {
                file.parentFile?.mkdirs()
                FileOutputStream(file, r.curBytes > 0)
            }.use { out ->
                val input = conn.b_()
                val buffer = ByteArray(8192)
                val step = r.totalBytes / r.progressCount
                var reported = r.curBytes
                while (r.status > 0) {
                    val n = io(DownloadException.NETWORK, url) { input.read(buffer) }
                    if (n < 0) break
                    io(DownloadException.FILE_WRITE, file) { out.write(buffer, 0, n) }
                    r.curBytes += n
                    if (r.curBytes - reported >= step) {
                        reported = r.curBytes
                        r.listeners.forEach { it.d(r) }
                    }
                }
            }
        } finally {
            r.conn = null
            conn.d()
        }
    }

    /** Checks the md5 and, when the task's settings ask for it, the length; then reports. */
    private fun finish(r: Record) {
        val file = file(r)
        val settings = com.ss.android.socialbase.downloader.k.a.b(r.id) ?: r.extra
        val error = when {
            !r.md5.isNullOrEmpty() && !r.md5.equals(md5(file), true) ->
                DownloadException(DownloadException.MD5_MISMATCH, "md5 of $file is not ${r.md5}")
            settings?.optInt("force_check_file_length") == 1 && r.expectLength > 0 &&
                file.length() != r.expectLength ->
                DownloadException(DownloadException.LENGTH_MISMATCH, "$file is not ${r.expectLength} bytes")
            else -> null
        }
        if (error != null) return fail(r, error)
        r.status = -3
        r.listeners.forEach { it.f(r) }
    }

    private inline fun <T> io(code: Int, target: Any, block: () -> T): T = try {
        block()
    } catch (x: Exception) {
        throw DownloadException(code, "$target: $x")
    }

    private fun fail(r: Record, error: DownloadException) {
        r.exception = error
        r.status = -1
        r.listeners.forEach { it.a(r, error) }
    }

    private fun md5(file: File): String {
        val digest = MessageDigest.getInstance("MD5")
        DigestInputStream(file.inputStream(), digest).use { it.copyTo(OutputStream.nullOutputStream()) }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }

    companion object {
        private val engine = g()

        fun a(context: Context?) = engine

        fun b(context: Context?) = Request()
    }
}
