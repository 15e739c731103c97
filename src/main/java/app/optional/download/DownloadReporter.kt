package app.optional.download

import android.content.Context
import android.os.Environment
import com.ss.android.socialbase.downloader.e.a
import timber.log.Timber

/** Turns the engine's statuses and errors into the module's, and reports outcomes. */
object DownloadReporter {

    /**
     * The module's code and message key, as parseError gives them.
     */
    class DetailedError(val errorCode: Int, val errorMsg: String)

    /** 1 downloading, 2 succeeded, 3 failed, 4 paused, 5 deleted. */
    fun mapStatus(status: Int): Int = when (status) {
        -3 -> 2
        -1 -> 3
        -2 -> 4
        -4 -> 5
        else -> 1
    }

    /**
     * Any engine code outside these four, an unknown one included, becomes 1199 error_unknown.
     */
    fun parseError(e: a): DetailedError = when (e.a()) {
        a.NETWORK -> DetailedError(1101, "error_network")
        a.FILE_WRITE -> DetailedError(1102, "error_write_file")
        a.MD5_MISMATCH -> DetailedError(1103, "error_md5_mismatch")
        a.LENGTH_MISMATCH -> DetailedError(1104, "error_file_length_mismatch")
        else -> DetailedError(1199, "error_unknown")
    }

    /** result 0 for success, 1 for failure with the engine's error. */
    fun report(result: Int, url: String?, errorCode: Int = 0, errorMsg: String? = null) {
        // Only logs, under the tag DownloadHelper; nothing is sent anywhere else.
        Timber.tag("DownloadHelper").i(
            "download result = %s, url = %s, errorCode = %s, errorMsg = %s",
            result, url, errorCode, errorMsg
        )
    }

    /**
     * Null when there is no context or external storage isn't available.
     */
    fun defaultFilePath(context: Context?): String? =
        context?.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS)?.absolutePath
}
