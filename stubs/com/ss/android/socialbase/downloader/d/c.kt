// Stand-in for the outside download engine: its listener base.
package com.ss.android.socialbase.downloader.d

import com.ss.android.socialbase.downloader.e.a
import com.ss.android.socialbase.downloader.g.c as Record

/** c start, d progress, e pause, f success, g canceled, a failed; each does nothing here. */
open class c {
    open fun c(downloadInfo: Record) {}
    open fun d(downloadInfo: Record) {}
    open fun e(downloadInfo: Record?) {}
    open fun f(downloadInfo: Record) {}
    open fun g(downloadInfo: Record?) {}
    open fun a(downloadInfo: Record, e: a) {}
}
