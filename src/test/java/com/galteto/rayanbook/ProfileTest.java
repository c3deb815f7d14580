/*
 * Exercises the logged-in profile screen of MainActivity against the test book store server. The
 * tests cover syncing account data into the local ActiveAndroid tables, the profile rows that open
 * their screens, log out, editing the name and email, replacing the avatar through CropActivity,
 * the reader settings and moving books between storage folders. Most tests start from loggedIn and
 * check results both on screen and in tables read with Select. Server-side changes are made
 * directly with post; only the sync button followed by runSync brings them into the app.
 * ShadowMemoryCard gives the context a second external files folder, so the storage test has a
 * card to move books from.
 */
package com.galteto.rayanbook;

import static com.galteto.rayanbook.AccountTest.current;
import static com.galteto.rayanbook.AccountTest.later;
import static com.galteto.rayanbook.AccountTest.loggedIn;
import static com.galteto.rayanbook.AccountTest.session;
import static com.galteto.rayanbook.AccountTest.type;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.Activities.PdfReaderActivity;
import com.galteto.rayanbook.DBOs.AdressesTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.DBOs.TransactionsTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.fragments.AboutFragment;
import com.galteto.rayanbook.fragments.AdressesFragment;
import com.galteto.rayanbook.fragments.ChangePasswordFragment;
import com.galteto.rayanbook.fragments.CreditFragment;
import com.galteto.rayanbook.fragments.EditProfileFragmnet;
import com.galteto.rayanbook.fragments.LoginFragment;
import com.galteto.rayanbook.fragments.ProfileFragment;
import com.galteto.rayanbook.fragments.SettingsFragment;
import com.galteto.rayanbook.fragments.SupportFragmnet;
import com.galteto.rayanbook.fragments.TransactionsFragment;
import com.galteto.rayanbook.helper.CropActivity;
import com.galteto.rayanbook.helper.SyncService;
import com.suke.widget.SwitchButton;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import javax.imageio.ImageIO;

/** The profile: sync, links, log out, edit, avatar and settings. */
public class ProfileTest extends ServerTest {

    @Test
    public void syncBringsCreditAddressesTransactionsAndOwnedBooksToTheProfile() {
        MainActivity main = loggedIn();
        // These changes are made on the server with the stored token, not through the app's
        // screens, so only the sync that follows can make them appear.
        buyPackage(main, 0);
        String token = new Select().from(User_Table.class).<User_Table>executeSingle().token;
        post("status", "buyitem", "token", token, "itemid", "2");
        post("status", "addaddress", "token", token, "cityid", "1", "address", "خیابان آزادی", "pocode", "1234567890", "tel", "02100000001");

        // The sync button and runSync start the sync; its reply arrives asynchronously, so waitFor
        // polls until the credit text shows the new amount, and the spaces around it keep a longer
        // number from matching.
        main.findViewById(R.id.sync).performClick();
        runSync();
        waitFor(() -> text(main, R.id.credit_text_view).contains(" ۲۰,۰۰۰ "));
        assertEquals("sara@example.com", text(main, R.id.info_email));
        // The address, the book purchase (recorded as one transaction with price -80000) and the
        // owned book 2 all land in their local tables after a single sync.
        assertEquals("خیابان آزادی", new Select().from(AdressesTable.class).<AdressesTable>executeSingle().address);
        assertEquals(1, new Select().from(TransactionsTable.class).where("price = ?", "-80000").execute().size());
        assertEquals("2", new Select().from(MyBooks.class).<MyBooks>executeSingle().Bookid);
    }

    @Test
    public void syncSendsNothingLoggedOutAndDoesNotReportAReplyItCannotRead() {
        // Every request added to the shared Volley queue is recorded, so an empty list proves that
        // the logged-out sync sent nothing.
        List<Request<?>> queued = new ArrayList<>();
        AppController.getInstance().getRequestQueue().addRequestEventListener((request, event) -> queued.add(request));
        // Started with no session, SyncService stops itself.
        assertTrue(shadowOf(Robolectric.buildService(SyncService.class).create().get()).isStoppedBySelf());
        assertTrue(queued.isEmpty());

        loggedIn().findViewById(R.id.sync).performClick();
        // The API then answers with plain text, and the sync's CUSTOM_INTENT broadcast must carry
        // isSynced false. Because the default passed to getBooleanExtra is true, a broadcast
        // without the extra fails too.
        apiAnswersText();
        runSync();
        Intent sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .filter(broadcast -> SyncService.CUSTOM_INTENT.equals(broadcast.getAction())).findFirst().get();
        assertFalse(sent.getBooleanExtra("isSynced", true));
    }

    @Test
    public void profileLinksAndLogOut() {
        MainActivity main = loggedIn();
        // rows and screens are parallel arrays: the row at index i must open the screen at index
        // i, and back returns to the profile before the next row is clicked.
        int[] rows = {R.id.editLayout, R.id.add_credit_layout, R.id.transactions_layout, R.id.addresses_layout,
                R.id.change_password_layout, R.id.support_layout, R.id.about_us_layout, R.id.settings_layout};
        Class<?>[] screens = {EditProfileFragmnet.class, CreditFragment.class, TransactionsFragment.class,
                AdressesFragment.class, ChangePasswordFragment.class, SupportFragmnet.class, AboutFragment.class,
                SettingsFragment.class};
        for (int i = 0; i < rows.length; i++) {
            main.findViewById(rows[i]).performClick();
            assertEquals(screens[i], current(main).getClass());
            main.onBackPressed();
        }

        // An empty owned-book row is saved first, so the checks after log out show that the owned
        // books are cleared along with the user row.
        new MyBooks().save();
        main.findViewById(R.id.log_out_text_view).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // The log out dialog's positive button leads to LoginFragment, an ended session and empty
        // user and owned-book tables.
        assertTrue(current(main) instanceof LoginFragment);
        assertFalse(session(main).isLoggedIn());
        assertNull(new Select().from(User_Table.class).executeSingle());
        assertNull(new Select().from(MyBooks.class).executeSingle());
    }

    @Test
    public void editTheProfile() {
        MainActivity main = loggedIn();
        main.findViewById(R.id.editLayout).performClick();
        type(main, R.id.fnameET, "مریم");
        // With an empty last name, submit is refused with the enter_correctly toast and nothing is
        // sent.
        type(main, R.id.lnameET, "");
        main.findViewById(R.id.submit_btn).performClick();
        assertEquals(main.getString(R.string.enter_correctly), ShadowToast.getTextOfLatestToast());

        type(main, R.id.lnameET, "احمدی");
        type(main, R.id.emailET, "maryam@example.com");
        main.findViewById(R.id.submit_btn).performClick();
        // The edit reaches the stored user row only after the sync runs, so waitFor polls for the
        // new first name before the profile is checked.
        runSync();
        waitFor(() -> "مریم".equals(new Select().from(User_Table.class).<User_Table>executeSingle().firstname));
        later();
        assertTrue(current(main) instanceof ProfileFragment);
        // The profile shows the first and last names joined by one space.
        assertEquals("مریم احمدی", text(main, R.id.name_text_view));
        assertEquals("maryam@example.com", text(main, R.id.info_email));
    }

    @Test
    public void changeTheAvatar() throws Exception {
        MainActivity main = loggedIn();
        main.findViewById(R.id.avatar).performClick();
        RecyclerView items = ((MaterialDialog) ShadowDialog.getLatestDialog()).getRecyclerView();
        // The dialog's RecyclerView must be measured and laid out before
        // findViewHolderForAdapterPosition can return a holder for position 0.
        items.measure(0, 0);
        items.layout(0, 0, 500, 500);
        items.findViewHolderForAdapterPosition(0).itemView.performClick();

        // The first dialog item starts CropActivity; a submit before any image is loaded leaves it
        // open.
        Activity crop = Robolectric.buildActivity(CropActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        crop.findViewById(R.id.submitTxt).performClick();
        assertFalse(crop.isFinishing());
        File picture = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picture.png");
        // A 200 by 150 PNG is written to the cache and returned as the result of the activity that
        // CropActivity started for a picture.
        ImageIO.write(new BufferedImage(200, 150, BufferedImage.TYPE_INT_RGB), "png", picture);
        shadowOf(crop).receiveResult(shadowOf(crop).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().setData(Uri.fromFile(picture)));
        // Cropping is asynchronous, so waitFor polls for a cropped image before the second submit,
        // which returns to main with newImage true.
        waitFor(() -> ((CropActivity) crop).cropImageView.getCroppedImage() != null);
        crop.findViewById(R.id.submitTxt).performClick();
        Intent back = shadowOf(crop).getNextStartedActivity();
        assertTrue(back.getBooleanExtra("newImage", false));

        // before is kept so that the wait can tell a newly created ProfileFragment from the one
        // already showing.
        Fragment before = current(main);
        main.onNewIntent(back);
        User_Table user = new Select().from(User_Table.class).executeSingle();
        // The bytes written to profile_pic.jpg must be exactly what the server then serves at
        // URL_AVATAR plus the member id.
        byte[] sent = Files.readAllBytes(new File(main.getExternalFilesDir(""), "profile_pic.jpg").toPath());
        waitFor(() -> current(main) instanceof ProfileFragment && current(main) != before);
        try (InputStream in = new URL(AppConfig.URL_AVATAR + user.memId).openStream()) {
            assertArrayEquals(sent, in.readAllBytes());
        }

        // After the avatar change, a sync still runs through and brings in the new credit.
        buyPackage(main, 0);
        post("status", "buyitem", "token", user.token, "itemid", "2");
        main.findViewById(R.id.sync).performClick();
        runSync();
        waitFor(() -> text(main, R.id.credit_text_view).contains(" ۲۰,۰۰۰ "));
    }

    @Test
    public void readerSettingsReachTheReaders() throws Exception {
        MainActivity main = loggedIn();
        main.findViewById(R.id.settings_layout).performClick();
        main.findViewById(R.id.simpleCard).performClick();
        ((SwitchButton) main.findViewById(R.id.curlVoiceSwith)).toggle(false);
        View quality = main.findViewById(R.id.qualitySeeker);
        // later lets the seek bar get its size before it is touched. A touch down and up at its
        // right edge then leaves render quality 3 in the session, beside curl and sound turned
        // off.
        later();
        touch(quality, MotionEvent.ACTION_DOWN, quality.getWidth());
        touch(quality, MotionEvent.ACTION_UP, quality.getWidth());
        assertFalse(session(main).getCurlEnabled());
        assertFalse(session(main).getSoundEnabled());
        assertEquals(3, session(main).getRenderQuality());

        // The sample PDF is fetched from the test server into the cache. With storage permission
        // granted and curl off, PdfReaderActivity opened on the file shows its pdfView.
        File pdf = new File(main.getCacheDir(), "sample.pdf");
        try (InputStream in = new URL(server.baseUrl() + "sample/1.pdf").openStream()) {
            Files.write(pdf.toPath(), in.readAllBytes());
        }
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity reader = Robolectric.buildActivity(PdfReaderActivity.class, new Intent(Intent.ACTION_VIEW)
                .setDataAndType(Uri.fromFile(pdf), "application/pdf")).setup().get();
        assertEquals(View.VISIBLE, reader.findViewById(R.id.pdfView).getVisibility());
    }

    /** A device with a memory card: a second external files folder. */
    @Implements(className = "android.app.ContextImpl")
    public static class ShadowMemoryCard extends ShadowContextImpl {
        /**
         * Folder returned as the second external files directory; the test must set it before the
         * activity asks for the directories.
         */
        static File card;

        @Implementation
        @Override
        protected File[] getExternalFilesDirs(String type) {
            // The first entry is the device's normal folder and the second the card, in that
            // order, matching dirs[0] and dirs[1] in the storage test.
            return new File[]{getExternalFilesDir(type), card};
        }
    }

    @Test
    @Config(shadows = ShadowMemoryCard.class)
    public void theStorageFolderMovesTheBooks() throws Exception {
        ShadowMemoryCard.card = RuntimeEnvironment.getTempDirectory().create("card").toFile();
        MainActivity main = loggedIn();
        File[] dirs = main.getExternalFilesDirs(null);
        // With a card present, the storage path starts out on the card folder.
        assertEquals(dirs[1].getPath(), session(main).getStoragePath());
        File book = new File(dirs[1], "d101/d101.pdf");
        book.getParentFile().mkdirs();
        // A three-byte book file under d101 on the card gives the move something to carry.
        Files.write(book.toPath(), new byte[]{1, 2, 3});

        main.findViewById(R.id.settings_layout).performClick();
        // Choosing internal storage moves the books; later lets the move finish, after which the
        // file exists with the same bytes in the first folder and no longer on the card.
        main.findViewById(R.id.internalCard).performClick();
        later();
        assertEquals(dirs[0].getPath(), session(main).getStoragePath());
        assertArrayEquals(new byte[]{1, 2, 3}, Files.readAllBytes(new File(dirs[0], "d101/d101.pdf").toPath()));
        assertFalse(book.exists());
    }

    /**
     * Sends a single touch event at x and the view's vertical middle, with down time and event
     * time equal and no meta state.
     */
    static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, view.getHeight() / 2f, 0));
    }
}
