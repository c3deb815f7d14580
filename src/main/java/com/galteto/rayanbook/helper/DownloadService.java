/*
 * Bound service that downloads one book archive at a time, unpacks it, installs its database and
 * then moves on to the next pending book. A caller binds through LocalBinder and calls
 * StartDownload or cancelDownload. The download library reports start, progress, failure and
 * success through callbacks, and each one updates one shared notification, the DownloadTable
 * status row and a broadcast on CUSTOM_INTENT carrying the Bookid. The session's downloading flag
 * and saved download id are the shared state that stops a second request being queued while one
 * runs. Success, failure and cancel each end by starting the first book still marked pending.
 */
package com.galteto.rayanbook.helper;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import androidx.core.app.NotificationCompat;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.coolerfall.download.DownloadCallback;
import com.coolerfall.download.DownloadManager;
import com.coolerfall.download.DownloadRequest;
import com.coolerfall.download.Priority;
import com.galteto.rayanbook.Activities.SimpleActivity;
import com.galteto.rayanbook.DBOs.DownloadTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.adapter.DatabaseAdapter;
import com.galteto.rayanbook.app.AppConfig;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;
import java.util.concurrent.TimeUnit;

public class DownloadService extends Service {
    /**
     * Action of every broadcast sent here; receivers tell events apart by the boolean extras
     * downloadStart, downloading, failed, paused and isDownloaded.
     */
    public static String CUSTOM_INTENT = "com.galteto.rayanbook.helper.action";

    public DownloadManager downloadManager;
    public DownloadRequest downloadRequest;
    public MyBooks currentBook;
    public SessionManager session;

    public NotificationManager notificationManager;
    public NotificationCompat.Builder notificationBuilder;

    public IBinder binder = new LocalBinder();

    @Override
    public void onCreate() {
        super.onCreate();
        session = new SessionManager(new WeakReference<Context>(this));

        notificationManager =
                (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

        // Notification channels exist only from Android O; the builder below names the same
        // channel id on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(
                    "my_channel",
                    "rayan",
                    NotificationManager.IMPORTANCE_LOW
            );

            notificationManager.createNotificationChannel(notificationChannel);
        }
        notificationBuilder = new NotificationCompat.Builder(this, "my_channel");
        // Tapping the notification opens SimpleActivity with wts set to AppConfig.SHOW_DOWNLOADS.
        notificationBuilder.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(getApplicationContext(), SimpleActivity.class).putExtra("wts", AppConfig.SHOW_DOWNLOADS), 0));

        downloadManager = new DownloadManager.Builder().context(this).build();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Start intents trigger no work here; downloads begin only through calls made on the bound
        // instance.
        return super.onStartCommand(intent, flags, startId);
    }

    public class LocalBinder extends Binder {
        public DownloadService getServerInstance() {
            return DownloadService.this;
        }
    }

    public void StartDownload(final String bookId) {
        // Any request still held by the manager is dropped before the new one is prepared.
        downloadManager.cancelAll();
        // A digitalBookid of "-" means the book has no downloadable file: the service starts
        // SyncService, shows a short message and stops itself.
        currentBook = new Select().from(MyBooks.class).where("Bookid = ?", bookId).executeSingle();
        if (currentBook.digitalBookid.equals("-")) {
            startService(new Intent(this, SyncService.class));
            Toast.makeText(getApplicationContext(), R.string.book_not_available, Toast.LENGTH_SHORT).show();
            stopSelf();
            return;
        }

        notificationBuilder.setContentTitle(currentBook.title).setContentText(getString(R.string.downloading_file)).setSmallIcon(android.R.drawable.stat_sys_download);

        Log.e("rayan", currentBook.downloadlink );
        // The archive is saved as storage/digitalBookid.zip, the same path DownloadTask unpacks
        // from, with no retries and progress reported once a second.
        downloadRequest = new DownloadRequest.Builder()
                .url(currentBook.downloadlink + "?x=1")
                .retryTime(0)
                .progressInterval(1, TimeUnit.SECONDS)
                .priority(Priority.NORMAL)
                .destinationFilePath(session.getStoragePath() + "/" + currentBook.digitalBookid + ".zip")
                .downloadCallback(new DownloadCallback() {
                    @Override
                    public void onStart(int downloadId, long totalBytes) {
                        // All books share notification id 0, so each download replaces the
                        // previous notification; the bar runs from 0 to a maximum of 100.
                        notificationBuilder.setProgress(100, 0, false);
                        notificationManager.notify(0, notificationBuilder.build());

                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction(CUSTOM_INTENT);
                        downloadIntent.putExtra("downloadStart", true);
                        downloadIntent.putExtra("Bookid", currentBook.Bookid);
                        sendBroadcast(downloadIntent);

                        // Setting the session flag here makes the check at the end of
                        // StartDownload hold back further requests until this one ends.
                        session.setDownloading(true);
                        new Update(DownloadTable.class).set("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_ISDOWNLOADING)
                                .where("Bookid = ?", currentBook.Bookid).execute();
                    }

                    @Override
                    public void onRetry(int downloadId) {
                        notificationBuilder.setContentText(getString(R.string.trying_again));
                        notificationManager.notify(0, notificationBuilder.build());
                    }

                    @Override
                    public void onProgress(int downloadId, long bytesWritten, long totalBytesCount) {
                        // Multiplying before dividing keeps the fraction in long arithmetic.
                        // Example: 5,000,000 of 20,000,000 bytes gives 500,000,000 / 20,000,000 =
                        // 25, whereas dividing first would give 0.
                        int currentProgress = (int) (bytesWritten * 100 / totalBytesCount);
                        // 100 is reported only after the archive is unpacked
                        if (currentProgress == 100)
                            currentProgress = 99;

                        notificationBuilder.setProgress(100, currentProgress, false);
                        notificationManager.notify(0, notificationBuilder.build());

                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction(CUSTOM_INTENT);
                        downloadIntent.putExtra("progress", currentProgress);
                        downloadIntent.putExtra("downloading", true);
                        downloadIntent.putExtra("Bookid", currentBook.Bookid);
                        sendBroadcast(downloadIntent);
                    }

                    @Override
                    public void onFailure(int downloadId, int statusCode, String errMsg) {
                        // On failure the row is marked failed, the notification becomes a
                        // dismissable warning whose bar setProgress(0, 0) removes, the busy flag
                        // is cleared and the failure is broadcast, so the next pending book can be
                        // queued.
                        new Update(DownloadTable.class).set("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_FAILED)
                                .where("Bookid = ?", bookId).execute();

                        notificationBuilder.setContentText(getString(R.string.failed_dl))
                                .setAutoCancel(true)
                                .setSmallIcon(android.R.drawable.stat_sys_warning)
                                .setProgress(0, 0, false);

                        notificationManager.notify(0, notificationBuilder.build());
                        session.setDownloading(false);

                        Intent downloadIntent = new Intent();
                        downloadIntent.setAction(CUSTOM_INTENT);
                        downloadIntent.putExtra("failed", true);
                        downloadIntent.putExtra("Bookid", currentBook.Bookid);
                        sendBroadcast(downloadIntent);

                        // Only the first pending row is started; the rest wait for that download
                        // to end and chain on in turn.
                        List<DownloadTable> downloadingItems = new Select().from(DownloadTable.class)
                                .where("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_PENDING).execute();
                        if (downloadingItems.size() > 0) {
                            StartDownload(downloadingItems.get(0).Bookid);
                        }
                    }

                    @Override
                    public void onSuccess(int downloadId, String filePath) {
                        // Unpacking and installing the database run on a background thread; the
                        // status row stays downloading until onPostExecute.
                        new DownloadTask().execute(0);
                    }
                })
                .build();

        // The request is queued only when no download is flagged active, and its id is saved so
        // cancelDownload can cancel it later.
        if (!session.getDownloading()) {
            session.setDownloadid(downloadManager.add(downloadRequest));
        }
    }

    public void cancelDownload(String bookId) {
        // Pausing is broadcast first, then the saved id is cancelled, the row is marked paused,
        // the notification is removed and the flag is cleared, so the queue can move on to the
        // next pending book.
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(CUSTOM_INTENT);
        broadcastIntent.putExtra("paused", true);
        broadcastIntent.putExtra("Bookid", bookId);
        sendBroadcast(broadcastIntent);

        downloadManager.cancel(session.getDownloadid());
        new Update(DownloadTable.class).set("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_PAUSED)
                .where("Bookid = ?", bookId).execute();

        notificationManager.cancel(0);
        session.setDownloading(false);

        List<DownloadTable> downloadingItems = new Select().from(DownloadTable.class)
                .where("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_PENDING).execute();
        if (downloadingItems.size() > 0) {
            StartDownload(downloadingItems.get(0).Bookid);
        }
    }

    /**
     * Unpacks the finished archive and installs the book database on a background thread, then,
     * back on the main thread, marks the row downloaded, announces it and chains the next pending
     * book.
     */
    public class DownloadTask extends AsyncTask<Integer, Integer, String> {
        // The book whose archive this task unpacks; currentBook moves on when another book starts.
        public final MyBooks book = currentBook;

        @Override
        public void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.e("rayan", "" + values);
        }

        @Override
        public void onPostExecute(String result) {
            super.onPostExecute(result);
            // The flag is cleared before StartDownload runs below, otherwise the next pending book
            // would be prepared but never queued.
            session.setDownloading(false);
            new Update(DownloadTable.class).set("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_DOWNLOADED)
                    .where("Bookid = ?", book.Bookid).execute();

            notificationBuilder.setContentText(getString(R.string.success_dl))
                    .setAutoCancel(true)
                    .setSmallIcon(android.R.drawable.stat_sys_download_done)
                    .setProgress(0, 0, false);
            notificationManager.notify(0, notificationBuilder.build());

            Intent downloadIntent = new Intent();
            downloadIntent.setAction(CUSTOM_INTENT);
            downloadIntent.putExtra("isDownloaded", true);
            downloadIntent.putExtra("Bookid", book.Bookid);
            sendBroadcast(downloadIntent);

            List<DownloadTable> downloadingItems = new Select().from(DownloadTable.class)
                    .where("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_PENDING).execute();

            if (downloadingItems.size() > 0) {
                StartDownload(downloadingItems.get(0).Bookid);
            }
        }

        @Override
        public String doInBackground(Integer... args) {
            // Unpacks storage/digitalBookid.zip into storage/digitalBookid/, for example 42.zip
            // into folder 42/. The database is installed only if that folder holds
            // digitalBookid.db; an archive without one still ends up marked downloaded.
            File inputZip = new File(session.getStoragePath() + "/" + book.digitalBookid + ".zip");
            String destination = session.getStoragePath() + "/" + book.digitalBookid + "/";
            Unzipper unzipper = new Unzipper(inputZip, destination);
            unzipper.unzip();
            if (new File(destination, book.digitalBookid + ".db").exists()) {
                DatabaseAdapter adapter = new DatabaseAdapter(new WeakReference<>(DownloadService.this), book.digitalBookid);
                adapter.createDatabase();
                adapter.close();
            }
            return "seccess";
        }
    }
}
