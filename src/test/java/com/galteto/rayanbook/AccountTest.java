/*
 * Drives MainActivity's account screens against the test server. Logging in stores a User_Table
 * row and swaps the login screen for the profile. Sign-up and password reset both pass through the
 * SMS code issued for the mobile number. A changed password is checked by logging in again with
 * post. Helpers at the end read the current fragment, type into plain fields or into the code
 * field's inner EditText, and run main-looper tasks posted with a delay, so screen swaps that
 * follow a reply take effect.
 */
package com.galteto.rayanbook;

import static com.galteto.rayanbook.BrowseTest.closedAddress;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.dd.processbutton.iml.ActionProcessButton;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.fragments.ChangePasswordFragment;
import com.galteto.rayanbook.fragments.LoginFragment;
import com.galteto.rayanbook.fragments.ProfileFragment;
import com.galteto.rayanbook.fragments.ResetPasswordFragment;
import com.galteto.rayanbook.fragments.SmsVerifyFragment;
import com.galteto.rayanbook.helper.SessionManager;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.ref.WeakReference;
import java.time.Duration;

import host.AppHost;

/** Log in, sign up with the SMS code, reset and change the password. */
public class AccountTest extends ServerTest {

    @Test
    public void logInStoresTheUserAndShowsTheProfile() {
        MainActivity main = logIn(USER, PASSWORD);
        // The stored row holds the member id and credit from the login reply and a non-empty
        // token.
        User_Table user = new Select().from(User_Table.class).executeSingle();
        assertEquals("1001", user.memId);
        assertEquals("0", user.credit);
        assertFalse(user.token.isEmpty());

        // The profile replaces the login screen only in a delayed task, so current() is read after
        // later().
        later();
        assertTrue(current(main) instanceof ProfileFragment);
        assertEquals("سارا محمدی", text(main, R.id.name_text_view));
        // The credit is shown in Persian digits between the credit and rials strings, so a stored
        // credit of "0" is shown as ۰.
        assertEquals(main.getString(R.string.credit) + " : ۰ " + main.getString(R.string.rials), text(main, R.id.credit_text_view));
    }

    @Test
    public void logInRefusesAnEmptyFieldAndAWrongPassword() {
        // Tab 0 shows the login screen while the user is logged out.
        MainActivity main = openMain(0);
        type(main, R.id.UserNameEditText, USER);
        main.findViewById(R.id.loginBtn).performClick();
        // Only the user name is filled, so the input is refused before any request is sent and the
        // toast is already set, with no wait.
        assertEquals(main.getString(R.string.enter_correctly), ShadowToast.getTextOfLatestToast());

        type(main, R.id.PassWordEditText, "000000");
        main.findViewById(R.id.loginBtn).performClick();
        // A wrong password does reach the server, and the refusal arrives asynchronously, so the
        // test waits for its toast.
        waitFor(() -> "نام کاربری یا کلمه عبور اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(session(main).isLoggedIn());
        // A refused login leaves the session logged out and writes no user row.
        assertNull(new Select().from(User_Table.class).executeSingle());
        assertTrue(current(main) instanceof LoginFragment);
    }

    @Test
    public void signUpThenVerifyWithTheSmsCode() {
        String mobile = "09351112233";
        MainActivity main = openMain(0);
        main.findViewById(R.id.signUpBtn).performClick();
        type(main, R.id.UserNameEditText, mobile);
        type(main, R.id.PassWordEditText, "secret");
        type(main, R.id.PassWordEditText2, "secret");
        main.findViewById(R.id.loginBtn).performClick();
        // The SMS screen appears only once the server accepts the sign-up; the code issued for
        // this mobile is then read back with smsCode.
        waitFor(() -> current(main) instanceof SmsVerifyFragment);
        String code = smsCode(mobile);

        // The wrong code is made to differ from the real one: 54321 if the real code is 12345,
        // else 12345.
        type(main, R.id.etOTP, code.equals("12345") ? "54321" : "12345");
        // With apiAnswersText in effect the first submit ends with progress -1, the process
        // button's error state; AppHost.prepare then points requests back at the server for the
        // real wrong-code attempt.
        apiAnswersText();
        main.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> ((ActionProcessButton) main.findViewById(R.id.submit_btn)).getProgress() == -1);
        AppHost.prepare(server);
        main.findViewById(R.id.submit_btn).performClick();
        // The server rejects the wrong code: its toast shows, the code field is cleared and the
        // session stays logged out.
        waitFor(() -> "کد تایید اشتباه است".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", codeField(main).getText().toString());
        assertFalse(session(main).isLoggedIn());

        // The right code logs the user in and stores a user row carrying the first name the server
        // gave the new account.
        type(main, R.id.etOTP, code);
        main.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> session(main).isLoggedIn());
        assertEquals("کاربر", new Select().from(User_Table.class).<User_Table>executeSingle().firstname);
        later();
        assertTrue(current(main) instanceof ProfileFragment);
    }

    @Test
    public void resetAForgottenPasswordWithTheSmsCode() {
        MainActivity main = openMain(0);
        // The dialog is reached through the whole reset flow, and both of its fields get the same
        // new password.
        MaterialDialog dialog = newPasswordDialog(main);
        ((EditText) dialog.getCustomView().findViewById(R.id.pass1)).setText("654321");
        ((EditText) dialog.getCustomView().findViewById(R.id.pass2)).setText("654321");
        // Confirming sends the new password; on success the app shows its toast and stays on the
        // login screen.
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        waitFor(() -> "کلمه عبور با موفقیت تغییر کرد".equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(current(main) instanceof LoginFragment);

        // Logging in with the new password shows the change reached the server.
        logIn(USER, "654321");
    }

    @Test
    public void cancellingTheNewPasswordClosesItsDialog() {
        MainActivity main = openMain(0);
        MaterialDialog dialog = newPasswordDialog(main);
        // Cancelling closes the dialog without leaving the login screen.
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertFalse(dialog.isShowing());
        assertTrue(current(main) instanceof LoginFragment);
    }

    @Test
    public void changeThePasswordAndAnInvalidTokenLeadsToLogin() throws Exception {
        MainActivity main = loggedIn();
        // The change-password row on the profile pushes ChangePasswordFragment.
        main.findViewById(R.id.change_password_layout).performClick();
        assertTrue(current(main) instanceof ChangePasswordFragment);
        type(main, R.id.n1, "abcdef");
        type(main, R.id.n2, "abcdeg");
        // Mismatched fields are refused locally, so the toast can be read at once.
        main.findViewById(R.id.submit_btn).performClick();
        assertEquals(main.getString(R.string.password_mismatch), ShadowToast.getTextOfLatestToast());

        type(main, R.id.n2, "abcdef");
        main.findViewById(R.id.submit_btn).performClick();
        // Progress 100 is the button's success state; the return to the profile is delayed, so it
        // is checked after later().
        waitFor(() -> ((ActionProcessButton) main.findViewById(R.id.submit_btn)).getProgress() == 100);
        later();
        assertTrue(current(main) instanceof ProfileFragment);
        // A direct login through post with the new password confirms that the server stored it.
        assertTrue(post("status", "login", "login_username", USER, "login_password", "abcdef").contains("\"summary\":\"ok\""));

        // A network error that comes after the user has gone back is no crash.
        main.findViewById(R.id.change_password_layout).performClick();
        // The button is kept in a variable so its progress can still be read after back has taken
        // its fragment off the screen.
        ActionProcessButton submit = view(main, R.id.submit_btn);
        type(main, R.id.n1, "abcdef");
        type(main, R.id.n2, "abcdef");
        // Pointing URL_API at a closed address makes the request fail. Back is pressed before the
        // failure arrives, and AppHost.prepare restores the address afterwards.
        AppConfig.URL_API = closedAddress() + "api/";
        submit.performClick();
        main.onBackPressed();
        waitFor(() -> submit.getProgress() == -1);
        AppHost.prepare(server);

        // Overwriting the stored token makes the next change request fail at the server, and the
        // app must then show the login screen.
        User_Table user = new Select().from(User_Table.class).executeSingle();
        user.token = "expired";
        user.save();
        main.findViewById(R.id.change_password_layout).performClick();
        type(main, R.id.n1, "ghijkl");
        type(main, R.id.n2, "ghijkl");
        main.findViewById(R.id.submit_btn).performClick();
        waitFor(() -> current(main) instanceof LoginFragment);
    }

    // ---------------------------------------------------------------------------------------------

    /** From the login screen: forgotten password, the SMS code, up to the new-password dialog. */
    MaterialDialog newPasswordDialog(MainActivity main) {
        // Starts on the login screen; the code field becomes visible only after the server has
        // sent a code.
        main.findViewById(R.id.forgetPassBtn).performClick();
        assertTrue(current(main) instanceof ResetPasswordFragment);
        type(main, R.id.UserNameEditText, USER);
        main.findViewById(R.id.submitBtnSms).performClick();
        waitFor(() -> main.findViewById(R.id.etOTP).getVisibility() == View.VISIBLE);
        type(main, R.id.etOTP, smsCode(USER));
        main.findViewById(R.id.submitBtnSms).performClick();
        // The new-password dialog is the latest MaterialDialog shown once the code is accepted.
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof MaterialDialog);
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    /** Logs in and lets the profile replace the login screen. */
    static MainActivity loggedIn() {
        MainActivity main = logIn(USER, PASSWORD);
        later();
        return main;
    }

    /** Runs what the app posts to run a second later (the screen swaps after a reply). */
    static void later() {
        // idleFor moves the paused main looper's clock on by 1.1 s, just past the one-second
        // delay, and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
    }

    static Fragment current(MainActivity main) {
        // Reads the top fragment of the current tab from the activity's FragNavController.
        return main.navController.getCurrentFrag();
    }

    static SessionManager session(MainActivity main) {
        // A new SessionManager over the activity reads the login state the app has stored.
        return new SessionManager(new WeakReference<>(main));
    }

    static EditText codeField(MainActivity main) {
        // The code input is a view group whose first child is the EditText.
        return (EditText) ((ViewGroup) main.findViewById(R.id.etOTP)).getChildAt(0);
    }

    static void type(MainActivity main, int id, String text) {
        // An id that names a plain EditText is typed into directly; any other view sends the text
        // to the code field, whatever id was given.
        View view = main.findViewById(id);
        (view instanceof EditText ? (EditText) view : codeField(main)).setText(text);
    }
}
