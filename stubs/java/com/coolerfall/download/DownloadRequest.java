// Stand-in for the unserved library Android-HttpDownloadManager
// (com.coolerfall:android-http-download-manager): one file to fetch over HTTP to a path.
package com.coolerfall.download;

import java.io.InputStream;
import java.util.concurrent.TimeUnit;

public final class DownloadRequest {
    final String url;
    final int retryTime;
    final long progressIntervalMs;
    final String destinationFilePath;
    final DownloadCallback downloadCallback;
    int downloadId;
    volatile boolean cancelled;
    volatile InputStream body;

    private DownloadRequest(Builder builder) {
        url = builder.url;
        retryTime = builder.retryTime;
        progressIntervalMs = builder.progressIntervalMs;
        destinationFilePath = builder.destinationFilePath;
        downloadCallback = builder.downloadCallback;
    }

    public static final class Builder {
        private String url;
        private int retryTime;
        private long progressIntervalMs;
        private String destinationFilePath;
        private DownloadCallback downloadCallback;

        public Builder url(String url) {
            this.url = url;
            return this;
        }

        /**
         * How many more times a failed transfer is tried.
         */
        public Builder retryTime(int retryTime) {
            this.retryTime = retryTime;
            return this;
        }

        /**
         * The least time between two progress reports.
         */
        public Builder progressInterval(long interval, TimeUnit unit) {
            this.progressIntervalMs = unit.toMillis(interval);
            return this;
        }

        /**
         * Only NORMAL exists; every request starts as soon as it is added.
         */
        public Builder priority(Priority priority) {
            return this;
        }

        public Builder destinationFilePath(String destinationFilePath) {
            this.destinationFilePath = destinationFilePath;
            return this;
        }

        public Builder downloadCallback(DownloadCallback downloadCallback) {
            this.downloadCallback = downloadCallback;
            return this;
        }

        public DownloadRequest build() {
            return new DownloadRequest(this);
        }
    }
}
