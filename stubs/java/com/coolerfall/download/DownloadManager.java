// Stand-in for the unserved library Android-HttpDownloadManager
// (com.coolerfall:android-http-download-manager): fetches each added request with java.net.http's
// HttpClient on its own background thread into "<path>.<id>.tmp", renames that to the path when
// complete, and reports to the request's callback on the main thread.
package com.coolerfall.download;

import android.content.Context;
import android.os.Handler;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadManager {
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static final HttpClient client = HttpClient.newBuilder().followRedirects(HttpClient.Redirect.NORMAL).build();

    private final Handler mainHandler;
    private final Map<Integer, DownloadRequest> requests = new HashMap<>();

    private DownloadManager(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    public static final class Builder {
        private Context context;

        public Builder context(Context context) {
            this.context = context;
            return this;
        }

        public DownloadManager build() {
            return new DownloadManager(context);
        }
    }

    /**
     * Starts the download and returns its id.
     */
    public int add(final DownloadRequest request) {
        request.downloadId = nextId.getAndIncrement();
        synchronized (requests) {
            requests.put(request.downloadId, request);
        }
        // Each request gets a thread of its own here, so every added download runs at once; the
        // library runs requests on a fixed pool of dispatcher threads.
        new Thread(new Runnable() {
            @Override
            public void run() {
                download(request);
            }
        }, "download-" + request.downloadId).start();
        return request.downloadId;
    }

    /**
     * Stops the download at once (closing the body it is reading); its callback is told nothing
     * more and its transfer removes the partial file.
     */
    public void cancel(int downloadId) {
        synchronized (requests) {
            DownloadRequest request = requests.remove(downloadId);
            if (request != null) {
                request.cancelled = true;
                try {
                    if (request.body != null) {
                        request.body.close();
                    }
                } catch (IOException ignored) {
                }
            }
        }
    }

    public void cancelAll() {
        synchronized (requests) {
            for (Integer downloadId : new ArrayList<>(requests.keySet())) {
                cancel(downloadId);
            }
        }
    }

    private void download(final DownloadRequest request) {
        final int id = request.downloadId;
        for (int attempt = 0; ; attempt++) {
            int statusCode = -1;
            String message = null;
            try {
                statusCode = transfer(request);
            } catch (IOException e) {
                message = e.toString();
            }
            if (message == null && statusCode / 100 == 2 && !request.cancelled) {
                deliver(request, new Runnable() {
                    @Override
                    public void run() {
                        finish(request);
                        request.downloadCallback.onSuccess(id, request.destinationFilePath);
                    }
                });
                return;
            }
            new File(request.destinationFilePath + "." + id + ".tmp").delete();
            if (request.cancelled) {
                return;
            }
            if (message == null) {
                message = "HTTP status " + statusCode;
            }
            if (attempt < request.retryTime) {
                deliver(request, new Runnable() {
                    @Override
                    public void run() {
                        request.downloadCallback.onRetry(id);
                    }
                });
                // The retry starts at once; the library waits the request's retry interval before
                // it tries again.
                continue;
            }
            final int failedStatus = statusCode;
            final String errMsg = message;
            deliver(request, new Runnable() {
                @Override
                public void run() {
                    finish(request);
                    request.downloadCallback.onFailure(id, failedStatus, errMsg);
                }
            });
            return;
        }
    }

    /**
     * Returns the HTTP status; after a 2xx status the body is at the path, unless the request was
     * cancelled meanwhile.
     */
    private int transfer(final DownloadRequest request) throws IOException {
        final int id = request.downloadId;
        HttpResponse<InputStream> response;
        try {
            response = client.send(HttpRequest.newBuilder(URI.create(request.url)).build(), HttpResponse.BodyHandlers.ofInputStream());
        } catch (InterruptedException | IllegalArgumentException e) {
            throw new IOException(e);
        }
        try (InputStream in = request.body = response.body()) {
            int statusCode = response.statusCode();
            if (statusCode / 100 != 2) {
                return statusCode;
            }
            final long totalBytes = response.headers().firstValueAsLong("Content-Length").orElse(-1);
            deliver(request, new Runnable() {
                @Override
                public void run() {
                    request.downloadCallback.onStart(id, totalBytes);
                }
            });
            File destination = new File(request.destinationFilePath);
            File temp = new File(request.destinationFilePath + "." + id + ".tmp");
            if (destination.getParentFile() != null) {
                destination.getParentFile().mkdirs();
            }
            long written = 0;
            long reported = 0;
            long lastReport = System.nanoTime();
            try (OutputStream out = new FileOutputStream(temp)) {
                byte[] buffer = new byte[8192];
                int count;
                while (!request.cancelled && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    written += count;
                    if (System.nanoTime() - lastReport >= request.progressIntervalMs * 1000000L) {
                        lastReport = System.nanoTime();
                        reported = written;
                        progress(request, written, totalBytes);
                    }
                }
            }
            if (request.cancelled) {
                return statusCode;
            }
            if (totalBytes >= 0 && written != totalBytes) {
                throw new IOException("connection closed after " + written + " of " + totalBytes + " bytes");
            }
            if (reported != written) {
                progress(request, written, totalBytes);
            }
            if (!temp.renameTo(destination)) {
                throw new IOException("cannot move " + temp + " to " + destination);
            }
            return statusCode;
        }
    }

    private void progress(final DownloadRequest request, final long written, final long totalBytes) {
        deliver(request, new Runnable() {
            @Override
            public void run() {
                request.downloadCallback.onProgress(request.downloadId, written, totalBytes);
            }
        });
    }

    private void finish(DownloadRequest request) {
        synchronized (requests) {
            requests.remove(request.downloadId);
        }
    }

    /**
     * Runs the report on the main thread unless the request has been cancelled by then; a finished
     * request stays cancellable until its last report has run.
     */
    private void deliver(final DownloadRequest request, final Runnable report) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!request.cancelled) {
                    report.run();
                }
            }
        });
    }
}
