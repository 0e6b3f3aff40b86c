/*
 * Callbacks through which a download reports percent progress along the way and then at most one
 * outcome: the file's path, no network, or failure.
 */
package com.km.morph.utils;

/**
 * What a {@link ZipDownloadTask} reports back, on the main thread.
 */
public interface FileDownloadCallback {

    void onFileDownloaded(String filePath);

    void onNoInternet();

    void onDownloadFailed();

    void onProgress(int progress);
}
