package com.galteto.rayanbook;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import bookstore.server.BookStoreServer;
import host.AppHost;

/**
 * Runs a test against a fresh book store server stand-in on a free port of 127.0.0.1, with the
 * app's addresses pointed at it. The catalogue holds one account, USER / PASSWORD.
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
