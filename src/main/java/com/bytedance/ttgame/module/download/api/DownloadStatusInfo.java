/*
 * Plain fields with unchecked getters and setters, so a value that was never set reads as zero or
 * null.
 */
package com.bytedance.ttgame.module.download.api;

/** A download's status as the listener and queryDownloadInfo report it. */
public class DownloadStatusInfo {
    /**
     * currentUrl is the url that served the bytes, which after a fallback is a backup url rather
     * than url.
     */
    private String url, currentUrl, filePath, fileName, errorMsg, extraErrorMsg;
    /**
     * status follows DownloadReporter.mapStatus, and the tests read 2 after success, 3 after
     * failure and 4 while paused. errorCode and errorMsg are the module's pair, such as 1101 and
     * error_network, while extraErrorCode holds the engine's own code.
     */
    private int status, errorCode, extraErrorCode;
    /**
     * A fraction of the file; the tests read 1 on success, not 100.
     */
    private float progress;
    private long downloadedSize, totalSize;

    public String getUrl() { return url; }
    public void setUrl(String url) { this.url = url; }
    public String getCurrentUrl() { return currentUrl; }
    public void setCurrentUrl(String currentUrl) { this.currentUrl = currentUrl; }
    public String getFilePath() { return filePath; }
    public void setFilePath(String filePath) { this.filePath = filePath; }
    public String getFileName() { return fileName; }
    public void setFileName(String fileName) { this.fileName = fileName; }
    public int getStatus() { return status; }
    public void setStatus(int status) { this.status = status; }
    public float getProgress() { return progress; }
    public void setProgress(float progress) { this.progress = progress; }
    public long getDownloadedSize() { return downloadedSize; }
    public void setDownloadedSize(long downloadedSize) { this.downloadedSize = downloadedSize; }
    public long getTotalSize() { return totalSize; }
    public void setTotalSize(long totalSize) { this.totalSize = totalSize; }
    public int getErrorCode() { return errorCode; }
    public void setErrorCode(int errorCode) { this.errorCode = errorCode; }
    public String getErrorMsg() { return errorMsg; }
    public void setErrorMsg(String errorMsg) { this.errorMsg = errorMsg; }
    public int getExtraErrorCode() { return extraErrorCode; }
    public void setExtraErrorCode(int extraErrorCode) { this.extraErrorCode = extraErrorCode; }
    public String getExtraErrorMsg() { return extraErrorMsg; }
    public void setExtraErrorMsg(String extraErrorMsg) { this.extraErrorMsg = extraErrorMsg; }
}
