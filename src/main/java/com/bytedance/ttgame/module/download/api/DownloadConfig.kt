package com.bytedance.ttgame.module.download.api

import android.content.Context

/**
 * What to download and how. Without filePath the file goes to the app's external downloads
 * folder; without fileName it takes the url's last segment. throttleNetSpeed is in bytes per
 * second, 0 for none.
 */
class DownloadConfig(
    var context: Context? = null,
    var url: String? = null,
    var taskKey: String? = null,
    var urlList: List<String>? = null,
    var fileName: String? = null,
    var filePath: String? = null,
    var md5Value: String? = null,
    var expectFileLength: Long = 0,
    var onlyWifi: Boolean = false,
    var throttleNetSpeed: Long = 0,
    var preCheckFileLength: Boolean = false
)
