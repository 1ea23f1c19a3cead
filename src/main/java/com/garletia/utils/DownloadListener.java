/*
 * Callbacks through which a DownloadFileInfo reports its start, progress fraction, finish or
 * error.
 */
package com.garletia.utils;

interface DownloadListener {
    void onError(DownloadFileInfo downloadFileInfo, String errorInfo);
    void onProgress(DownloadFileInfo downloadFileInfo, float progress);
    void onStart(DownloadFileInfo downloadFileInfo);
    void onFinished(DownloadFileInfo downloadFileInfo);
}
