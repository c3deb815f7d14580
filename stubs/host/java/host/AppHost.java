// Stand-in for the device that hosts the app: the start command runs the app under Robolectric here.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.helper.DownloadService;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import bookstore.server.BookStoreServer;

/**
 * Stand-in for the device that hosts the app: starts the book store server stand-in on
 * 127.0.0.1, then the app under Robolectric (the manifest's Application, then an activity, by
 * default the launcher MainActivity), lets it load, and writes a PNG screenshot of its window.
 * System properties: tab (the "position" extra, 0 to 4, default 2), activity (a class name in
 * com.galteto.rayanbook.Activities to open instead of MainActivity), shot (the PNG path,
 * default target/screenshot.png) and wait (seconds to let replies arrive, default 5).
 */
public class AppHost {

    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(Launch.class);
        result.getFailures().forEach(f -> System.err.println(f.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Points the app's addresses at the server and gives Robolectric what a device has: the
     * manifest's content provider that Picasso reads its context from, an ANDROID_ID (the login
     * sends it as the serial), and a bound DownloadService for the screens that bind to it.
     */
    public static void prepare(BookStoreServer server) {
        String base = server.baseUrl();
        AppConfig.URL_API = base + "api/";
        AppConfig.URL_AVATAR = base + "avatar?fileid=";
        AppConfig.URL_SEARCH = base + "search/";
        AppConfig.URL_SUPPORT = base + "support/support.php";
        Robolectric.setupContentProvider(PicassoProvider.class, "com.galteto.rayanbook.com.squareup.picasso");
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "robolectric");
        DownloadService downloads = Robolectric.buildService(DownloadService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, DownloadService.class), downloads.onBind(null));
    }

    @RunWith(RobolectricTestRunner.class)
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public static class Launch {

        @Test
        public void start() throws Exception {
            BookStoreServer server = BookStoreServer.start(0);
            prepare(server);

            Class<?> activity = MainActivity.class;
            String name = System.getProperty("activity", "");
            if (!name.isEmpty()) {
                activity = Class.forName("com.galteto.rayanbook.Activities." + name);
            }
            Intent intent = new Intent(RuntimeEnvironment.getApplication(), activity)
                    .putExtra("position", Integer.parseInt(System.getProperty("tab", "2")));
            android.app.Activity app = Robolectric.buildActivity(activity.asSubclass(android.app.Activity.class), intent).setup().get();

            long end = System.currentTimeMillis() + 1000L * Integer.parseInt(System.getProperty("wait", "5"));
            while (System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                Thread.sleep(50);
            }

            View window = app.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            File shot = new File(System.getProperty("shot", "target/screenshot.png"));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("screenshot: " + shot.getAbsolutePath());
            server.stop();
        }
    }
}
