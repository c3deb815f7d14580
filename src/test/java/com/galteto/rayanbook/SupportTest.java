/*
 * Exercises the about page, the phone, Telegram, email and feedback contacts, and the support chat
 * against the book store server that ServerTest starts before each test. Chat tests build a
 * SupportActivity directly, send or push a message, then wait on the chat list through messages,
 * which counts its adapter's items. Stored rows are read back from SupportTable with
 * ActiveAndroid, and what reached the server is checked in the server's log file.
 */
package com.galteto.rayanbook;

import static com.galteto.rayanbook.AccountTest.current;
import static com.galteto.rayanbook.AccountTest.loggedIn;
import static com.galteto.rayanbook.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.widget.EditText;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.Activities.SupportActivity;
import com.galteto.rayanbook.DBOs.SupportTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.Services.MyFireBaseMessagingService;
import com.galteto.rayanbook.fragments.AboutFragment;
import com.galteto.rayanbook.fragments.SupportFragmnet;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;

/** About, the support contacts, the support chat and support's push messages. */
public class SupportTest extends ServerTest {

    @Test
    public void aboutAndTheSupportContacts() {
        MainActivity main = openMain(0);
        main.findViewById(R.id.about_us_layout).performClick();
        assertTrue(current(main) instanceof AboutFragment);
        assertEquals(main.getString(R.string.about) + "\n", text(main, R.id.bodyTxt));
        // Going back leaves the about page, so the support row clicked next is found on the menu
        // again.
        main.onBackPressed();

        main.findViewById(R.id.support_layout).performClick();
        assertTrue(current(main) instanceof SupportFragmnet);
        main.findViewById(R.id.telephone_layout).performClick();
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:02100000000", dial.getDataString());

        // With no Telegram package installed the tap starts nothing; once a PackageInfo with that
        // package name is registered on the shadow package manager, the same tap starts an intent
        // aimed at that package.
        main.findViewById(R.id.telegram_layout).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());
        PackageInfo telegram = new PackageInfo();
        telegram.packageName = "org.telegram.messenger";
        shadowOf(main.getPackageManager()).installPackage(telegram);
        main.findViewById(R.id.telegram_layout).performClick();
        assertEquals("org.telegram.messenger", shadowOf(main).getNextStartedActivity().getPackage());

        main.findViewById(R.id.email_layout).performClick();
        // The email tap starts a chooser, so the mail intent is read from its EXTRA_INTENT and the
        // address from its data's scheme-specific part.
        Intent mail = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@company.example", mail.getData().getSchemeSpecificPart());

        main.findViewById(R.id.send_feedback_layout).performClick();
        assertEquals(SupportActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void supportChatSendsAndListsMessages() throws Exception {
        // A manual sync fills the user's email in User_Table, and the chat waits for it, because
        // the server's SUPPORT log line checked below carries that email.
        loggedIn().findViewById(R.id.sync).performClick();
        runSync();
        waitFor(() -> new Select().from(User_Table.class).<User_Table>executeSingle().email != null);
        SupportActivity chat = Robolectric.buildActivity(SupportActivity.class).setup().get();
        // An empty field is refused with a toast and nothing is sent.
        chat.findViewById(R.id.comment_send_btn).performClick();
        assertEquals("متن پیام نمیتواند خالی باشد", ShadowToast.getTextOfLatestToast());

        ((EditText) chat.findViewById(R.id.comment_et)).setText("کتاب دانلود نمی شود");
        chat.findViewById(R.id.comment_send_btn).performClick();
        // The list reaches one item only after the server's reply has been handled.
        waitFor(() -> messages(chat) == 1);
        assertTrue(Files.readString(server.logFile()).contains("SUPPORT sara@example.com"));
        assertEquals("کتاب دانلود نمی شود", new Select().from(SupportTable.class).<SupportTable>executeSingle().text);
    }

    /**
     * The reply arrives after the field has been edited and the screen paused; the stored message
     * must still be the text that was sent, while the field keeps the newer draft.
     */
    @Test
    public void aMessageIsStoredAsSentWhenTheReplyComesAfterAnEditOrAPause() {
        ActivityController<SupportActivity> screen = Robolectric.buildActivity(SupportActivity.class).setup();
        SupportActivity chat = screen.get();
        EditText field = chat.findViewById(R.id.comment_et);
        field.setText("کتاب دانلود نمی شود");
        chat.findViewById(R.id.comment_send_btn).performClick();
        field.setText("پیام بعدی");
        screen.pause();
        // The SupportTable row is awaited instead of the list because the screen is paused at this
        // point.
        waitFor(() -> new Select().from(SupportTable.class).executeSingle() != null);
        assertEquals("کتاب دانلود نمی شود", new Select().from(SupportTable.class).<SupportTable>executeSingle().text);
        screen.resume();
        // After resume the list shows the stored message.
        assertEquals(1, messages(chat));
        assertEquals("پیام بعدی", field.getText().toString());
    }

    @Test
    public void aPushMessageFromSupportIsStoredShownAndNotified() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        SupportActivity chat = Robolectric.buildActivity(SupportActivity.class).setup().get();
        MyFireBaseMessagingService service = Robolectric.buildService(MyFireBaseMessagingService.class).create().get();
        Bundle data = new Bundle();
        data.putString("status", "support");
        data.putString("content", "کتاب شما دوباره فعال شد");
        // The push is a RemoteMessage built from a data bundle whose status is "support" and whose
        // content is the message text.
        service.onMessageReceived(new RemoteMessage(data));
        waitFor(() -> messages(chat) == 1);
        // The message pushed from support is stored with type 2, as asserted here.
        assertEquals(2, (int) new Select().from(SupportTable.class).<SupportTable>executeSingle().type);
        // The pushed content also appears as the text of the notification with id 2.
        Notification shown = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(2);
        assertEquals("کتاب شما دوباره فعال شد", shown.extras.getString(Notification.EXTRA_TEXT));

        // After onNewToken, the next message sent carries that token, which shows in the server
        // log in square brackets.
        service.onNewToken("token-42");
        ((EditText) chat.findViewById(R.id.comment_et)).setText("ممنون");
        chat.findViewById(R.id.comment_send_btn).performClick();
        waitFor(() -> messages(chat) == 2);
        assertTrue(Files.readString(server.logFile()).contains("[token-42]"));
    }

    /**
     * Counts the adapter's items, so no layout pass is needed before reading it.
     */
    static int messages(SupportActivity chat) {
        return ((RecyclerView) chat.findViewById(R.id.support_recycler)).getAdapter().getItemCount();
    }
}
