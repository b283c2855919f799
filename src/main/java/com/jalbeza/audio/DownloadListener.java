package com.jalbeza.audio;

/**
 * Told each DownloadTask status: the DOWNLOAD_* code, then what that code carries.
 */
public interface DownloadListener {
    void onDownloadStatus(Object... values);
}
