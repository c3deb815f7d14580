package com.galteto.rayanbook;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.galteto.rayanbook.app.AppConfig;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.function.BooleanSupplier;

import bookstore.server.BookStoreServer;

/**
 * Runs a test against the book store server stand-in, started once per class loader on a free
 * port of 127.0.0.1, with the app's addresses pointed at it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    protected static BookStoreServer server;

    @Before
    public void pointAppAtServer() throws Exception {
        if (server == null) {
            server = BookStoreServer.start(0);
        }
        String base = server.baseUrl();
        AppConfig.URL_API = base + "api/";
        AppConfig.URL_AVATAR = base + "avatar?fileid=";
        AppConfig.URL_SEARCH = base + "search/";
        AppConfig.URL_SUPPORT = base + "support/support.php";
        // Robolectric creates no content provider of the manifest; Picasso reads its context from its own.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.galteto.rayanbook.com.squareup.picasso");
    }

    /** Runs the main looper until the condition holds, while replies arrive on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
