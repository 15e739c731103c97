/*
 * Drives one download task, keyed by mId, through the operations on g.a(context), and turns its
 * events into a DownloadStatusInfo for an IDownloadListener. start() either acts on an existing
 * record for mId or builds and submits a new request that carries the shared callback. pause,
 * delete, throttle, query and subscribe pass mId to the same g.a(context) calls. The callback and
 * queryDownloadInfo write into one statusInfo instance, so every listener call and query result is
 * the same mutable object. Events reach a listener only after subscribe has stored it, and
 * unSubscribe drops it.
 */
package app.optional.download

import android.net.Uri
import android.text.TextUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import com.bytedance.ttgame.module.download.api.IDownloadTask
import com.ss.android.socialbase.downloader.downloader.g
import com.ss.android.socialbase.downloader.e.a
import com.ss.android.socialbase.downloader.g.c
import org.json.JSONObject
import timber.log.Timber

class DownloadTaskImpl(
    var downloadConfig: DownloadConfig, private val mId: Int
) : IDownloadTask {

    /**
     * A single instance is reused and overwritten for every event and query; a listener that keeps
     * the reference will see it change later.
     */
    private val statusInfo: DownloadStatusInfo
    private var listener: IDownloadListener? = null
    private val callback: com.ss.android.socialbase.downloader.d.c

    init {
        this.statusInfo = DownloadStatusInfo()
        callback = object : com.ss.android.socialbase.downloader.d.c() {
            override fun c(downloadInfo: c) {
                super.c(downloadInfo)
                updateStatus(1, downloadInfo)
                // The field is read once into a local, so the null check and the call use the same
                // listener even if subscribe or unSubscribe runs in between.
                val listener = listener
                if (listener != null) {
                    listener.onStart(statusInfo)
                }
            }

            override fun d(downloadInfo: c) {
                super.d(downloadInfo)
                // This path sets only status, current URL, sizes and progress, so file path, name
                // and error fields keep their earlier values. Example: 250 of 1000 bytes gives
                // progress 0.25; with a total of 0, progress is left as before.
                statusInfo.setStatus(1)
                statusInfo.setCurrentUrl(downloadInfo.V())
                statusInfo.setDownloadedSize(downloadInfo.av())
                statusInfo.setTotalSize(downloadInfo.ax())
                if (downloadInfo.ax() != 0L) {
                    val progress = (downloadInfo.av().toDouble() / downloadInfo.ax()).toFloat()
                    statusInfo.setProgress(progress)
                }
                val listener = listener
                if (listener != null) {
                    listener.onProgress(statusInfo)
                }
            }

            override fun e(downloadInfo: c?) {
                super.e(downloadInfo)
                updateStatus(4, downloadInfo)
                val listener = listener
                if (listener != null) {
                    listener.onPause(statusInfo)
                }
            }

            override fun g(downloadInfo: c?) {
                super.g(downloadInfo)
                updateStatus(5, downloadInfo)
                val listener = listener
                if (listener != null) {
                    listener.onDelete(statusInfo)
                }
            }

            override fun f(downloadInfo: c) {
                super.f(downloadInfo)
                Timber.tag("DownloadHelper").i(
                    "DownloadListenerImpl onSucceed, url = %s, curBytes = %s, totalBytes = %s",
                    downloadInfo.l(), downloadInfo.av().toString(), downloadInfo.ax().toString()
                )
                // Progress is forced to 1 after updateStatus, because updateStatus skips progress
                // when the total size is 0.
                updateStatus(2, downloadInfo)
                statusInfo.setProgress(1f)
                val listener = listener
                if (listener != null) {
                    listener.onSuccess(statusInfo)
                }

                // Success is reported with code 0, and failure below with 1 plus the raw error
                // code and message.
                DownloadReporter.report(
                    0,
                    downloadInfo.V()
                )
            }

            override fun a(downloadInfo: c, e: a) {
                Timber.tag("DownloadHelper").e(
                    "DownloadListenerImpl onFailed, url = %s, "
                            + "errorCode = %s, errorMsg = %s, curBytes = %s, totalBytes = %s",
                    downloadInfo.l(),
                    e.a(),
                    e.b(),
                    downloadInfo.av().toString(),
                    downloadInfo.ax().toString()
                )
                super.a(downloadInfo, e)

                // report log
                DownloadReporter.report(
                    1,
                    downloadInfo.V(),
                    e.a(),
                    e.b()
                )
                // The parsed code and message become the primary error fields, while the raw code
                // and message from e go into the extra fields.
                val detailedError = DownloadReporter.parseError(e)
                updateStatusDetailed(
                    3, downloadInfo,
                    detailedError.errorCode, detailedError.errorMsg,
                    e.a(), e.b()
                )
                val listener = listener
                if (listener != null) {
                    listener.onFailed(statusInfo)
                }
            }
        }
    }

    fun getId(): Int {
        return mId
    }

    /**
     * If there is no file path and no default path either, the listener gets onFailed with code
     * 1100 and nothing is submitted.
     */
    override fun start() {
        var path = downloadConfig.filePath
        if (TextUtils.isEmpty(path)) {
            path = DownloadReporter.defaultFilePath(downloadConfig.context)
        }
        if (TextUtils.isEmpty(path)) {
            reportNoFilePath(downloadConfig, listener)
            return
        }

        // When a record exists and the a(info) check is false, no new request is built if be() is
        // true or d(info.i()) is true. In the second case, status -4 or -1 goes to e(), -2 goes to
        // c(), and any other status just returns.
        val info = g.a(downloadConfig.context).i(mId)
        if (info != null && !g.a(downloadConfig.context).a(info)) {
            if (info.be()) {
                return
            }

            if (g.a(downloadConfig.context).d(info.i())) {
                when (info.t()) {
                    -4, -1 -> {
                        g.a(downloadConfig.context).e(info.i())
                    }
                    -2 -> {
                        g.a(downloadConfig.context).c(info.i())
                    }
                    else -> {
                    }
                }
                return
            }
        }

        val request = g.b(downloadConfig.context)
        request.c(downloadConfig.url)
        request.l(downloadConfig.taskKey)

        // 备份url列表

        val urlList = downloadConfig.urlList
        if (urlList != null && urlList.size != 0) {
            request.b(urlList)
        }

        // Without a configured name, the last URL path segment is used, so ".../files/pack.zip"
        // gives "pack.zip". A parse failure is only logged and no name is set.
        if (downloadConfig.fileName?.isNotEmpty() == true) {
            request.a(downloadConfig.fileName)
        } else {
            try {
                val uri = Uri.parse(downloadConfig.url)
                request.a(uri.lastPathSegment)
            } catch (throwable: Throwable) {
                Timber.e(
                    "DownloadHelper: start failed, errorMsg is " + throwable.message
                )
            }
        }
        request.d(path)

        if (downloadConfig.md5Value?.isNotEmpty() == true) {
            request.i(downloadConfig.md5Value)
        }

        request.e(1000)

        request.b(3)

        // Attaching the shared callback here is what routes this request's events into statusInfo
        // and the listener.
        request.a(this.callback)
        request.m("GSDK")
        request.s(true)
        request.a(downloadConfig.expectFileLength)
        request.b(downloadConfig.onlyWifi)
        request.b(downloadConfig.throttleNetSpeed)

        val extra = buildExtraJson(downloadConfig)
        // The same extra JSON is registered under mId and also attached to the request.
        com.ss.android.socialbase.downloader.k.a.a(mId, extra)
        request.a(extra)

        val downloadId = request.n()

        g.a(downloadConfig.context).l(downloadId)
    }

    override fun pause() {
        g.a(downloadConfig.context).a(mId)
    }

    override fun delete(deleteFile: Boolean) {
        g.a(downloadConfig.context).a(mId, deleteFile)
    }

    /**
     * The raw status is mapped through mapStatus. Only a mapped status of 3 with a stored
     * exception fills the error fields; every other case resets them to 0 and "". It returns null
     * when no record exists for mId.
     */
    override fun queryDownloadInfo(): DownloadStatusInfo? {
        val downloadInfo = g.a(downloadConfig.context).i(
            mId
        )
        return if (downloadInfo != null) {
            val exception: a? = downloadInfo.bD()
            // 状态
            val status = DownloadReporter.mapStatus(downloadInfo.t())
            if (status == 3 && exception != null) {
                val extraErrorCode = exception.a()
                val extraErrorMsg = exception.b()
                val detailedError = DownloadReporter.parseError(exception)
                updateStatusDetailed(
                    status,
                    downloadInfo,
                    detailedError.errorCode,
                    detailedError.errorMsg,
                    extraErrorCode,
                    extraErrorMsg
                )
            } else {
                updateStatus(
                    status,
                    downloadInfo
                )
            }

            statusInfo
        } else {
            null
        }
    }

    override fun setThrottleNetSpeed(throttleNetSpeed: Long) {
        g.a(downloadConfig.context).a(
            mId, throttleNetSpeed
        )
    }

    /**
     * With a record present, m(mId) runs first, then the callback is re-attached through b(mId,
     * callback) unless a(info) is true. Without a record, only the listener is stored.
     */
    override fun subscribe(downloadListener: IDownloadListener) {
        val downloadInfo = g.a(downloadConfig.context).i(
            mId
        )
        if (downloadInfo != null) {
            g.a(
                downloadConfig.context
            ).m(mId)
            if (!g.a(
                    downloadConfig.context
                ).a(downloadInfo)
            ) {
                g.a(downloadConfig.context).b(
                    mId,
                    callback
                )
            }
        }
        this.listener = downloadListener
    }

    /**
     * After this, callback events still update statusInfo but reach no listener.
     */
    fun unSubscribe() {
        g.a(downloadConfig.context).m(
            mId
        )
        this.listener = null
    }

    /**
     * Every field is reset first, then the url, file name and file path from the config are laid
     * over it, so values from earlier events are not left behind.
     */
    private fun reportNoFilePath(config: DownloadConfig?, listener: IDownloadListener?) {
        statusInfo.setUrl("")
        statusInfo.setStatus(3)
        statusInfo.setProgress(0f)
        statusInfo.setCurrentUrl("")
        statusInfo.setFilePath("")
        statusInfo.setFileName("")
        statusInfo.setErrorCode(1100)
        statusInfo.setErrorMsg("error_no_file_path")
        statusInfo.setDownloadedSize(0)
        statusInfo.setTotalSize(0)
        statusInfo.setExtraErrorCode(0)
        statusInfo.setExtraErrorMsg("")
        if (config != null) {
            statusInfo.setUrl(config.url)
            statusInfo.setFileName(config.fileName)
            statusInfo.setFilePath(config.filePath)
            statusInfo.setCurrentUrl(config.url)
        }

        if (listener != null) {
            listener.onFailed(statusInfo)
        }
    }

    /**
     * preCheckFileLength becomes 1 or 0 under "force_check_file_length"; it is the only key
     * written.
     */
    private fun buildExtraJson(config: DownloadConfig): JSONObject {
        val json = JSONObject()

        // force_check_file_length 检测最终文件一致性
        json.put("force_check_file_length", if (config.preCheckFileLength) 1 else 0)

        return json
    }

    /**
     * This clears the error and extra-error fields to 0 and "", so a non-failure update wipes any
     * earlier error.
     */
    private fun updateStatus(
        status: Int,
        downloadInfo: c?
    ) {
        updateStatusDetailed(
            status, downloadInfo,
            0, "", 0, ""
        )
    }

    /**
     * With a null downloadInfo, only the status and error fields change. Progress is recomputed
     * only when the total size is nonzero, so a zero total keeps the previous progress.
     */
    private fun updateStatusDetailed(
        status: Int, downloadInfo: c?,
        errorCode: Int, errorMsg: String?,
        extraErrorCode: Int, extraErrorMsg: String?
    ) {
        statusInfo.setStatus(status)
        if (downloadInfo != null) {
            statusInfo.setUrl(downloadInfo.l())
            statusInfo.setCurrentUrl(downloadInfo.V())
            statusInfo.setFilePath(downloadInfo.m())
            statusInfo.setFileName(downloadInfo.j())
            statusInfo.setDownloadedSize(downloadInfo.av())
            statusInfo.setTotalSize(downloadInfo.ax())
            if (downloadInfo.ax() != 0L) {
                val progress = (downloadInfo.av().toDouble() / downloadInfo.ax()).toFloat()
                statusInfo.setProgress(progress)
            }
        }
        statusInfo.setErrorCode(errorCode)
        statusInfo.setErrorMsg(errorMsg)
        statusInfo.setExtraErrorCode(extraErrorCode)
        statusInfo.setExtraErrorMsg(extraErrorMsg)
    }
}
