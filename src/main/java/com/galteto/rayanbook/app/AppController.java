/*
 * Sets up process-wide services when the application starts: the locale, Firebase, the
 * ActiveAndroid database with its model classes, and a default font applied through ViewPump. It
 * publishes itself in a static instance field for getInstance, and it owns one Volley RequestQueue
 * that is created on first use. Requests are tagged when they are added, which lets
 * cancelPendingRequests cancel a group of them by tag.
 */
package com.galteto.rayanbook.app;

import android.content.Context;
import android.text.TextUtils;

import androidx.multidex.MultiDex;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Configuration;
import com.activeandroid.app.Application;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.google.firebase.FirebaseApp;
import com.galteto.rayanbook.DBOs.AdressesTable;
import com.galteto.rayanbook.DBOs.Book;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.CommentsTable;
import com.galteto.rayanbook.DBOs.DownloadTable;
import com.galteto.rayanbook.DBOs.MainCatTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.DBOs.PublishersTable;
import com.galteto.rayanbook.DBOs.SubCatTable;
import com.galteto.rayanbook.DBOs.SupportTable;
import com.galteto.rayanbook.DBOs.TeachersTable;
import com.galteto.rayanbook.DBOs.TransactionsTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.DBOs.VitrinTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.utils.mLocale;

import io.github.inflationx.calligraphy3.CalligraphyConfig;
import io.github.inflationx.calligraphy3.CalligraphyInterceptor;
import io.github.inflationx.viewpump.ViewPump;

public class AppController extends Application {

    /**
     * Default request tag, used when no tag or an empty tag is given.
     */
    public static final String TAG = AppController.class.getSimpleName();

    public RequestQueue requestQueue;

    /**
     * Null until onCreate reaches its assignment, so getInstance returns null if it is called
     * earlier.
     */
    public static AppController instance;

    public static synchronized AppController getInstance() {
        return instance;
    }

    /**
     * MultiDex.install runs right after the base context is attached, before onCreate, so classes
     * in secondary dex files can be loaded during startup.
     */
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The locale is applied to the base context before the libraries below are initialised.
        new mLocale().setLocale(getBaseContext());
        FirebaseApp.initializeApp(this);

        // Registers the table model classes under the database name MAIN.db.
        Configuration dbConfiguration = new Configuration.Builder(this)
                .setDatabaseName("MAIN.db")
                .addModelClass(AdressesTable.class)
                .addModelClass(Book.class)
                .addModelClass(CartTable.class)
                .addModelClass(CommentsTable.class)
                .addModelClass(DownloadTable.class)
                .addModelClass(MainCatTable.class)
                .addModelClass(MyBooks.class)
                .addModelClass(SupportTable.class)
                .addModelClass(PublishersTable.class)
                .addModelClass(SubCatTable.class)
                .addModelClass(TeachersTable.class)
                .addModelClass(TransactionsTable.class)
                .addModelClass(User_Table.class)
                .addModelClass(VitrinTable.class)
                .create();

        ActiveAndroid.initialize(dbConfiguration);
        ActiveAndroid.initialize(this);

        instance = this;

        // Installs a ViewPump interceptor so that inflated text views use the given default font,
        // and the R.attr.fontPath attribute lets a layout pick another font.
        ViewPump.init(ViewPump.builder()
                .addInterceptor(new CalligraphyInterceptor(
                        new CalligraphyConfig.Builder()
                                .setDefaultFontPath("BYekan.ttf")
                                .setFontAttrId(R.attr.fontPath)
                                .build()))
                .build());

    }

    /**
     * Creates the queue lazily from the application context, so it is not tied to any Activity,
     * and repeated calls return the same queue.
     */
    public RequestQueue getRequestQueue() {
        if (requestQueue == null) {
            requestQueue = Volley.newRequestQueue(getApplicationContext());
        }

        return requestQueue;
    }

    /**
     * A null request is ignored, and a null or empty tag falls back to TAG.
     */
    public <T> void addToRequestQueue(Request<T> req, String tag) {
        if (req != null) {
            req.setTag(TextUtils.isEmpty(tag) ? TAG : tag);
            getRequestQueue().add(req);
        }
    }

    /**
     * Always tags with TAG, so cancelPendingRequests(TAG) also cancels these requests.
     */
    public <T> void addToRequestQueue(Request<T> req) {
        req.setTag(TAG);
        getRequestQueue().add(req);
    }

    /**
     * Does nothing if no queue has been created yet, since there is then nothing to cancel.
     */
    public void cancelPendingRequests(Object tag) {
        if (requestQueue != null) {
            requestQueue.cancelAll(tag);
        }
    }

}
