package app.optional.download

import android.text.TextUtils
import com.bytedance.ttgame.module.download.api.DownloadConfig
import com.ss.android.socialbase.downloader.downloader.g

/** The module's start: hands the engine the app's network stack and makes the config's task. */
object DownloadHelper {

    fun createDownloadTask(config: DownloadConfig): DownloadTaskImpl {
        val engine = g.a(config.context)
        engine.a(DownloadStreamFetcher())
        var path = config.filePath
        // An empty path falls back to the app's downloads folder; without a context the path stays
        // null.
        if (TextUtils.isEmpty(path)) {
            path = DownloadReporter.defaultFilePath(config.context)
        }
        return DownloadTaskImpl(config, engine.a(config.url, path))
    }
}
