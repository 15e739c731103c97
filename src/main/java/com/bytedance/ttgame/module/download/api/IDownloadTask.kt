/*
 * Steers one download; the tests expect start after pause to resume, and queryDownloadInfo after
 * delete to give null.
 */
package com.bytedance.ttgame.module.download.api

interface IDownloadTask {
    fun start()
    fun pause()
    fun delete(deleteFile: Boolean)
    fun queryDownloadInfo(): DownloadStatusInfo?
    fun setThrottleNetSpeed(throttleNetSpeed: Long)
    fun subscribe(downloadListener: IDownloadListener)
}
