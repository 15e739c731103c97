/*
 * Builds a config from the arguments and subscribes a listener that prints each event with every
 * status field. It then starts the task and holds the main thread on a latch until success or
 * failure.
 */
package app.optional.download

import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.bytedance.ttgame.module.download.api.DownloadStatusInfo
import com.bytedance.ttgame.module.download.api.IDownloadListener
import java.util.concurrent.CountDownLatch

/** Downloads into a folder, printing each event: FOLDER URL [BACKUP_URL...] */
fun main(args: Array<String>) {
    // args[0] is the folder, args[1] the main url and the rest backup urls; fewer than two
    // arguments throws before anything starts.
    val config = DownloadConfig(url = args[1], urlList = args.drop(2), filePath = args[0])
    val task = DownloadHelper.createDownloadTask(config)
    // A single count: whichever of onSuccess or onFailed comes releases the wait, while pause or
    // delete alone never do.
    val done = CountDownLatch(1)
    task.subscribe(object : IDownloadListener {
        fun print(event: String, info: DownloadStatusInfo) = with(info) {
            println("$event: status $status, progress $progress, $downloadedSize/$totalSize bytes, " +
                "$currentUrl -> $filePath/$fileName, error $errorCode $errorMsg, extra $extraErrorCode $extraErrorMsg")
        }

        override fun onStart(statusInfo: DownloadStatusInfo) = print("start", statusInfo)
        override fun onProgress(statusInfo: DownloadStatusInfo) = print("progress", statusInfo)
        override fun onPause(statusInfo: DownloadStatusInfo) = print("pause", statusInfo)
        override fun onDelete(statusInfo: DownloadStatusInfo) = print("delete", statusInfo)

        override fun onSuccess(statusInfo: DownloadStatusInfo) {
            print("success", statusInfo)
            done.countDown()
        }

        override fun onFailed(statusInfo: DownloadStatusInfo) {
            print("failed", statusInfo)
            done.countDown()
        }
    })
    task.start()
    done.await()
}
