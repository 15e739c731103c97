package com.bytedance.ttgame.module.download.api

/** Hears a download's events; each is handed the task's status. */
interface IDownloadListener {
    fun onStart(statusInfo: DownloadStatusInfo)
    fun onProgress(statusInfo: DownloadStatusInfo)
    fun onPause(statusInfo: DownloadStatusInfo)
    fun onDelete(statusInfo: DownloadStatusInfo)
    fun onSuccess(statusInfo: DownloadStatusInfo)
    /**
     * Can come alone, with no onStart, when the task has no file path.
     */
    fun onFailed(statusInfo: DownloadStatusInfo)
}
