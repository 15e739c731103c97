/*
 * Runs the download module end to end under Robolectric against a local HTTP server that serves
 * 100,000 patterned bytes and answers 404 under /missing/. Each test makes a task through
 * DownloadHelper and subscribes an Events recorder. It blocks on the recorder's queue until the
 * wanted event, then checks the events, the status fields, the file and the logged requests. JUnit
 * builds a fresh instance for each test, so each test gets its own server and folder.
 */
package app.optional.download

import android.os.Environment
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.ss.android.socialbase.downloader.e.a
import com.ss.android.socialbase.downloader.g.e
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.junit.After
import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class DownloadTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * Byte i holds i mod 251, so byte 300 holds 49, and a chunk written at a shifted offset
     * differs from data.
     */
    private val data = ByteArray(100_000) { (it % 251).toByte() }

    /** Serves data on 127.0.0.1 at any path but /missing/..., which answers 404; a Range gets 206. */
    private val requests = CopyOnWriteArrayList<HttpExchange>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            requests.add(exchange)
            val range = exchange.requestHeaders.getFirst("Range")
            // Only the open form bytes=N- is parsed: bytes=40000- gives 40000, and no Range gives
            // 0.
            val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
            if (exchange.requestURI.path.startsWith("/missing/")) {
                exchange.sendResponseHeaders(404, -1)
            } else {
                // The body is the rest from the offset, 60,000 bytes for bytes=40000-, and 206
                // marks it as a part.
                exchange.sendResponseHeaders(if (range != null) 206 else 200, (data.size - from).toLong())
                exchange.responseBody.write(data, from, data.size - from)
            }
            exchange.close()
        }
        // Pooled threads let exchanges run at once; with no executor the server handles them one
        // at a time, so a throttled transfer would hold up the next.
        executor = Executors.newCachedThreadPool()
        start()
    }
    private val base = "http://127.0.0.1:${server.address.port}"
    private val url = "$base/files/data.bin"

    @After
    fun tearDown() = server.stop(0)

    /** Records the events' names; info is the task's shared status. */
    open class Events : IDownloadListener {
        val names = LinkedBlockingQueue<String>()
        lateinit var info: DownloadStatusInfo

        private fun add(name: String, statusInfo: DownloadStatusInfo) {
            info = statusInfo
            names.add(name)
        }

        override fun onStart(statusInfo: DownloadStatusInfo) = add("start", statusInfo)
        override fun onProgress(statusInfo: DownloadStatusInfo) = add("progress", statusInfo)
        override fun onPause(statusInfo: DownloadStatusInfo) = add("pause", statusInfo)
        override fun onDelete(statusInfo: DownloadStatusInfo) = add("delete", statusInfo)
        override fun onSuccess(statusInfo: DownloadStatusInfo) = add("success", statusInfo)
        override fun onFailed(statusInfo: DownloadStatusInfo) = add("failed", statusInfo)

        // Takes names until the last one is among name and returns them all, with that one last.
        // Taken names are gone for later awaits, and 20 seconds with no event throws.
        fun await(vararg name: String): List<String> {
            val seen = ArrayList<String>()
            while (seen.lastOrNull() !in name) {
                seen.add(names.poll(20, TimeUnit.SECONDS) ?: throw AssertionError("no ${name[0]} after $seen"))
            }
            return seen
        }
    }

    private fun config(path: String = folder.root.path) = DownloadConfig(url = url, filePath = path)

    /**
     * Subscribing before start puts the listener in place for the first event.
     */
    private fun start(config: DownloadConfig, events: Events) =
        DownloadHelper.createDownloadTask(config).apply { subscribe(events); start() }

    private fun downloaded() = File(folder.root, "data.bin").readBytes()

    @Test
    fun fetcherSendsTheRequestThroughTheNetworkStack() {
        System.setProperty("http.agent", "test-agent")
        val connection = DownloadStreamFetcher().a(1, "$url?a=1&b=x%20y", listOf(e("X-Test", "yes")))!!
        // System properties are shared by the whole JVM, so it is cleared before any assert can
        // fail and leave it set.
        System.clearProperty("http.agent")

        val headers = requests.single().requestHeaders
        assertEquals("test-agent", headers.getFirst("User-Agent"))
        assertEquals("yes", headers.getFirst("X-Test"))
        // identity asks for an uncompressed body, so lengths and Range offsets count the file's
        // own bytes.
        assertEquals("identity", headers.getFirst("Accept-Encoding"))
        // x%20y comes back as x+y, URLEncoder's form of a space, so the query is decoded and
        // encoded again rather than passed through.
        assertEquals("a=1&b=x+y", requests.single().requestURI.rawQuery)
        assertEquals(200, connection.a())
        assertEquals("100000", connection.a("CONTENT-LENGTH"))
        assertArrayEquals(data, connection.b_().readBytes())
        connection.d()
        assertNull(DownloadStreamFetcher().a(1, "", null))
    }

    @Test
    fun downloadsIntoTheAppFolderUnderTheUrlsLastSegment() {
        val app = RuntimeEnvironment.getApplication()
        val md5 = MessageDigest.getInstance("MD5").digest(data).joinToString("") { "%02x".format(it) }
        // With no filePath the file goes to the app's external downloads folder; the md5 and the
        // length both match.
        val config = DownloadConfig(app, url, md5Value = md5, expectFileLength = 100_000, preCheckFileLength = true)
        val events = Events()
        val task = start(config, events)

        val seen = events.await("success")
        assertEquals("start", seen.first())
        assertTrue("progress" in seen)
        val dir = app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)!!
        assertArrayEquals(data, File(dir, "data.bin").readBytes())
        with(events.info) {
            assertEquals(listOf(2, 1f, dir.path, "data.bin"), listOf(status, progress, filePath, fileName))
            assertEquals(listOf(100_000L, 100_000L), listOf(downloadedSize, totalSize))
        }
        assertEquals(2, task.queryDownloadInfo()!!.status)
    }

    @Test
    fun fallsBackToTheBackupUrl() {
        val events = Events()
        start(config().apply { url = "$base/missing/data.bin"; urlList = listOf(this@DownloadTest.url) }, events)

        events.await("success")
        assertEquals(url, events.info.currentUrl)
        assertArrayEquals(data, downloaded())
    }

    @Test
    fun failsWhenNoUrlServesTheFile() {
        val events = Events()
        val task = start(config().apply { url = "$base/missing/a"; urlList = listOf("$base/missing/b") }, events)

        events.await("failed")
        // 1101 and error_network are DownloadReporter's pair for a.NETWORK, whose raw code goes
        // into extraErrorCode.
        assertEquals(listOf(1101, "error_network", a.NETWORK), events.info.run { listOf(errorCode, errorMsg, extraErrorCode) })
        assertEquals(8, requests.size) // each url tried once and retried three times
        assertEquals(3, task.queryDownloadInfo()!!.status)
    }

    @Test
    fun failsAtOnceWithoutAFilePath() {
        val events = Events()
        // An empty path counts as missing, and with no context there is no default folder, so the
        // task has no path.
        start(config(path = ""), events)

        // This is read without awaiting, so failed must already be queued, with no start before
        // it, when start returns.
        assertEquals(listOf("failed"), events.names.toList())
        assertEquals(1100 to "error_no_file_path", events.info.run { errorCode to errorMsg })
        assertTrue(requests.isEmpty())
    }

    @Test
    fun checksTheMd5AndTheLengthOnlyWhenAsked() {
        // Runs one download with the given settings in a new folder, so no earlier run's file is
        // in its way, and returns its last event with the error code.
        fun end(check: DownloadConfig.() -> Unit) = Events().let {
            start(config(folder.newFolder().path).apply(check), it)
            it.await("success", "failed").last() to it.info.errorCode
        }

        assertEquals("failed" to 1103, end { md5Value = "0".repeat(32) })
        // A wrong expected length fails with 1104 only when preCheckFileLength is set; the next
        // run ignores the same length without it.
        assertEquals("failed" to 1104, end { expectFileLength = 1; preCheckFileLength = true })
        assertEquals("success" to 0, end { expectFileLength = 1 })
    }

    @Test
    fun resumesAPausedDownloadWhereItStopped() {
        val events = Events()
        // At 100,000 bytes a second the transfer lasts about a second, long enough to pause
        // part-way.
        val task = start(config().apply { throttleNetSpeed = 100_000 }, events)
        events.await("progress")
        task.pause()
        events.await("pause")
        val paused = events.info.downloadedSize
        assertEquals(4, task.queryDownloadInfo()!!.status)
        assertTrue(paused < data.size)

        task.start()
        events.await("success")
        assertArrayEquals(data, downloaded())
        // The resuming request asks for the bytes from the pause on, e.g. bytes=30000- after
        // 30,000 bytes.
        assertEquals("bytes=$paused-", requests.last().requestHeaders.getFirst("Range"))
    }

    @Test
    fun deleteRemovesTheTaskAndItsFile() {
        val events = Events()
        val task = start(config(), events)
        events.await("success")

        task.delete(true)
        events.await("delete")
        assertFalse(File(folder.root, "data.bin").exists())
        assertNull(task.queryDownloadInfo())
    }

    @Test
    fun anUnsubscribedListenerHearsNothingMore() {
        val task = DownloadHelper.createDownloadTask(config().apply { throttleNetSpeed = 100_000 })
        val first = object : Events() {
            // Unsubscribes inside its own start event, before add runs, so it records nothing, not
            // even start.
            override fun onStart(statusInfo: DownloadStatusInfo) = task.unSubscribe()
        }
        task.subscribe(first)
        task.start()
        // Waiting for the first bytes gives onStart time to run and unsubscribe before the second
        // listener joins.
        while (task.queryDownloadInfo()!!.downloadedSize == 0L) Thread.sleep(10)

        val second = Events()
        task.subscribe(second)
        second.await("success")
        assertTrue(first.names.isEmpty())
    }

    @Test
    fun throttlesTheTransferAtTheSpeedGivenLast() {
        val events = Events()
        val begun = System.nanoTime()
        val task = start(config().apply { throttleNetSpeed = 20_000 }, events)
        do events.await("progress") while (events.info.downloadedSize < 20_000)
        // 20 KB at 20 KB a second take about a second
        assertTrue(System.nanoTime() - begun > 700_000_000)

        task.setThrottleNetSpeed(0)
        val unthrottled = System.nanoTime()
        events.await("success")
        // the other 80 KB would take four seconds at the first speed
        assertTrue(System.nanoTime() - unthrottled < 2_500_000_000)
        assertArrayEquals(data, downloaded())
    }
}
