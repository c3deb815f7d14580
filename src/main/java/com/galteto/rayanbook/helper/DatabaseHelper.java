/*
 * Installs a downloaded book's SQLite database into the app's databases folder and opens it. The
 * constructor fixes the target folder and file name. createDataBase copies the file from the
 * session's storage path only when no file of that name exists yet, and openDataBase then opens
 * it. The path and name are static, so each new helper overwrites them for every other instance.
 */
package com.galteto.rayanbook.helper;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.channels.FileChannel;

public class DatabaseHelper extends SQLiteOpenHelper {
    
    public static String DATABASE_PATH = "";

    public static String LOG_TAG = "rayan";

    public static String DATABASE_NAME = "";    
    
    public SQLiteDatabase myDataBase;
    public SessionManager session;

    public DatabaseHelper(WeakReference<Context> context, String name) {
        super(context.get(), name, null, 1);
        // From API 17 the data directory comes from ApplicationInfo; older versions build the
        // conventional /data/data path from the package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            DATABASE_PATH = context.get().getApplicationInfo().dataDir + "/databases/";
        } else {
            DATABASE_PATH = "/data/data/" + context.get().getPackageName() + "/databases/";
        }
        File databaseDirectory = new File(DATABASE_PATH);
        if (!databaseDirectory.isDirectory()) {
            databaseDirectory.mkdir();
        }

        DATABASE_NAME = name;
        session = new SessionManager(context);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    public final boolean checkDataBase() {
        File dbFile = new File(DATABASE_PATH + DATABASE_NAME);
        return dbFile.exists();
    }

    @Override
    public synchronized void close() {
        if (myDataBase != null)
            myDataBase.close();

        super.close();
    }

    // Moves the downloaded book database from storage into the app's databases folder
    public void copyDataBase() throws IOException {
        // The source is storage/name/name.db, the layout DownloadService unpacks to, and the
        // destination is databases/name with no extension. Example: name 42 copies
        // storage/42/42.db to databases/42 and then deletes the source.
        File sd = new File(session.getStoragePath() + "/" + DATABASE_NAME, DATABASE_NAME + ".db");
        File dd = new File(DATABASE_PATH + DATABASE_NAME);

        FileInputStream fis = new FileInputStream(sd);
        FileOutputStream fos = new FileOutputStream(dd);

        FileChannel src = fis.getChannel();
        FileChannel dst = fos.getChannel();
        src.transferTo(0L, src.size(), dst);
        fis.close();
        fos.close();
        sd.delete();
    }

    public void createDataBase() throws IOException {
        if (!checkDataBase()) {
            // getReadableDatabase makes SQLiteOpenHelper create an empty database under this name,
            // and close releases it so the copy can overwrite the file.
            this.getReadableDatabase();
            this.close();
            try {
                copyDataBase();
                Log.e(LOG_TAG, "createDatabase database created");
            } catch (IOException mIOException) {
                // A copy failure is rethrown as an Error rather than an IOException, so a catch
                // for IOException around this call will not see it.
                throw new Error("ErrorCopyingDataBase");
            }
        }
    }

    public boolean openDataBase() throws SQLException {
        String mPath = DATABASE_PATH + DATABASE_NAME;
        // CREATE_IF_NECESSARY makes an empty database when no file is present, so a true result
        // does not prove that book data is there.
        myDataBase = SQLiteDatabase.openDatabase(mPath, null,
                SQLiteDatabase.CREATE_IF_NECESSARY);
        return myDataBase != null;
    }
}
