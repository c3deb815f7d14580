// Stand-in for the unserved library Android-HttpDownloadManager
// (com.coolerfall:android-http-download-manager): what a download reports, always on the main
// thread. A cancelled download reports nothing more.
package com.coolerfall.download;

public class DownloadCallback {
    public void onStart(int downloadId, long totalBytes) {
    }

    public void onRetry(int downloadId) {
    }

    public void onProgress(int downloadId, long bytesWritten, long totalBytes) {
    }

    public void onSuccess(int downloadId, String filePath) {
    }

    /**
     * statusCode is the HTTP status of an unsuccessful reply, or -1 when the transfer itself failed.
     */
    public void onFailure(int downloadId, int statusCode, String errMsg) {
    }
}
