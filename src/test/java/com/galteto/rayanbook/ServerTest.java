package com.galteto.rayanbook;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.DownloadTable;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.fragments.CreditFragment;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;

import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.function.BooleanSupplier;

import bookstore.server.BookStoreServer;
import host.AppHost;

/**
 * Runs a test against a fresh book store server stand-in on a free port of 127.0.0.1, with the
 * app's addresses pointed at it. The catalogue holds one account, USER / PASSWORD, with no credit.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {

    public static final String USER = "09120000001";
    public static final String PASSWORD = "123456";

    protected BookStoreServer server;

    @Before
    public void startServer() throws Exception {
        server = BookStoreServer.start(0);
        AppHost.prepare(server);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Opens the app on the given tab ("position" extra), as the other screens do. */
    public static MainActivity openMain(int tab) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("position", tab);
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Logs in through the login tab and returns the app, with the session stored and the login
     * page given way to the profile, as it does after a second.
     */
    public static MainActivity logIn(String mobile, String password) {
        MainActivity main = openMain(0);
        ((EditText) main.findViewById(R.id.UserNameEditText)).setText(mobile);
        ((EditText) main.findViewById(R.id.PassWordEditText)).setText(password);
        main.findViewById(R.id.loginBtn).performClick();
        waitFor(() -> new SessionManager(new WeakReference<>(main)).isLoggedIn());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // The sync the login starts is left out, so runSync takes only those started later.
        startedSync();
        return main;
    }

    /** The last SyncService start the app asked for since the last call, or null; other starts are passed over. */
    public static Intent startedSync() {
        Intent sync = null;
        for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
            if (SyncService.class.getName().equals(next.getComponent().getClassName())) {
                sync = next;
            }
        }
        return sync;
    }

    /** Runs the profile sync the app starts next (services don't run by themselves here), until it stops itself. */
    public static void runSync() {
        Intent[] started = {null};
        waitFor(() -> (started[0] = startedSync()) != null);
        ServiceController<SyncService> sync = Robolectric.buildService(SyncService.class, started[0]).create();
        waitFor(() -> shadowOf(sync.get()).isStoppedBySelf());
    }

    /** Runs the main looper until the condition holds, while replies arrive on other threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            idle();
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

    /**
     * Tops the account up as a user does: the credit page, a package (0: 100,000 rials, 1: 500,000
     * and a 50,000 gift) paid on the bank's page, and back in the app through the link the bank
     * sends the user to, which is returned. The receipt the app shows is then closed.
     */
    public String buyPackage(MainActivity main, int index) {
        main.pushFragment(new CreditFragment());
        server.payNextWebPayment();
        tapPackage(main, index);
        String link = browse(shadowOf(main).getNextStartedActivity());
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        ShadowDialog.getLatestDialog().cancel();
        return link;
    }

    public static void tapPackage(Activity host, int index) {
        ViewGroup packages = host.findViewById(R.id.mainLinearLayout);
        waitFor(() -> packages.getChildCount() == 3);
        long now = SystemClock.uptimeMillis();
        packages.getChildAt(index).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 10, 10, 0));
    }

    /** The browser: opens the payment page and returns the app link it sends the user back to. */
    public static String browse(Intent view) {
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        try {
            HttpURLConnection page = (HttpURLConnection) new URL(view.getData().toString()).openConnection();
            page.setInstanceFollowRedirects(false);
            return page.getHeaderField("Location");
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Posts a form to the server's API, as another device of the user would. */
    public static String post(String... keysAndValues) {
        try {
            StringBuilder form = new StringBuilder();
            for (int i = 0; i < keysAndValues.length; i += 2) {
                form.append(i == 0 ? "" : "&").append(keysAndValues[i]).append('=')
                        .append(URLEncoder.encode(keysAndValues[i + 1], "UTF-8"));
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(AppConfig.URL_API).openConnection();
            connection.setDoOutput(true);
            connection.getOutputStream().write(form.toString().getBytes(StandardCharsets.UTF_8));
            try (InputStream in = connection.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** Points the app's API at a page of plain text, as a server that answers with something other than JSON. */
    public void apiAnswersText() {
        AppConfig.URL_API = server.baseUrl() + "api/suggestions/suggestions.txt";
    }

    public List<String> log() {
        try {
            return Files.readAllLines(server.logFile());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** The last code the server sent by SMS to mobile, from its log ("SMS <mobile> <code> ..."). */
    public String smsCode(String mobile) {
        String code = null;
        for (String line : log()) {
            if (line.startsWith("SMS " + mobile + " ")) {
                code = line.split(" ")[2];
            }
        }
        return code;
    }

    /** The book's download status (DownloadTable), 0 without a row. */
    public static int status(String bookId) {
        DownloadTable row = new Select().from(DownloadTable.class).where("Bookid = ?", bookId).executeSingle();
        return row == null ? 0 : row.DownloadStatus;
    }

    /** A view of the fragment on screen (hidden fragments hold views with the same ids). */
    public static <T extends View> T view(MainActivity main, int id) {
        return main.navController.getCurrentFrag().getView().findViewById(id);
    }

    public static String text(MainActivity main, int id) {
        return text(main.navController.getCurrentFrag(), id);
    }

    public static String text(Fragment page, int id) {
        return text(page.getView(), id);
    }

    public static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The list's item view at the position, after a layout pass. */
    public static View row(RecyclerView list, int position) {
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.AT_MOST));
        list.layout(0, 0, 1000, list.getMeasuredHeight());
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
