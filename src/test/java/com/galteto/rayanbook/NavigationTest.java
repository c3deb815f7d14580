/*
 * Drives MainActivity under Robolectric to check its bottom-tab navigation. The tests cover which
 * root screen each of the five tabs shows, how pushed screens unwind through the toolbar back
 * button and the system back key, and how a payment link delivered as a VIEW intent logs the user
 * out. Every check goes through shown, which also requires the content frame to hold exactly the
 * current fragment's view, and most go through assertShown, which adds that only the expected tab
 * is selected. tap clicks a tab's view and then drains the main looper, so the posted fragment
 * switch has run before the next assertion.
 */
package com.galteto.rayanbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.galteto.rayanbook.Activities.FinisherActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.fragments.AboutFragment;
import com.galteto.rayanbook.fragments.CatsFragment;
import com.galteto.rayanbook.fragments.LibraryFragment;
import com.galteto.rayanbook.fragments.LoginFragment;
import com.galteto.rayanbook.fragments.ProfileFragment;
import com.galteto.rayanbook.fragments.SearchFragment;
import com.galteto.rayanbook.fragments.VitrinFragment;
import com.galteto.rayanbook.helper.SessionManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.lang.ref.WeakReference;
import java.time.Duration;

public class NavigationTest extends ServerTest {

    @Test
    public void eachTabOpensOnItsRootScreen() {
        // setup runs create, start and resume; with no position extra the activity opens on tab 2
        // with VitrinFragment.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        assertShown(main, 2, VitrinFragment.class);
        // While nobody is logged in, tab 0 shows LoginFragment; after the logIn call further down,
        // a new activity on the same tab shows ProfileFragment, so tab 0's root screen depends on
        // the session.
        tap(main, 0);
        assertShown(main, 0, LoginFragment.class);
        tap(main, 1);
        assertShown(main, 1, CatsFragment.class);
        tap(main, 3);
        assertShown(main, 3, SearchFragment.class);
        // CartActivity and LoginDialog come back with a "position"
        controller.newIntent(new Intent().putExtra("position", 4));
        // The position extra, delivered through newIntent to the running activity, switches it to
        // tab 4 without any tap.
        assertShown(main, 4, LibraryFragment.class);

        logIn(USER, PASSWORD);
        assertShown(openMain(0), 0, ProfileFragment.class);
    }

    @Test
    public void backReturnsToTheTabRootAndReselectingTheTabClearsItsStack() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // root is kept by identity, so the later assertSame checks prove that both back and
        // reselection return the very same fragment instance rather than a new root.
        Fragment root = shown(main);
        main.pushFragment(new AboutFragment());
        assertShown(main, 2, AboutFragment.class);
        // The toolbar back button pops the pushed AboutFragment, and the tab's root is current
        // again.
        main.findViewById(R.id.toolbar_back_btn).performClick();
        assertSame(root, shown(main));

        main.pushFragment(new AboutFragment());
        // Tapping the already selected tab 2 while a screen is pushed clears that tab's stack down
        // to its root; isRootFragment confirms nothing is left above it.
        tap(main, 2);
        assertSame(root, shown(main));
        assertTrue(main.navController.isRootFragment());
    }

    @Test
    public void backOnARootGoesToThePreviousTabsThenLeaves() {
        // Tab history becomes 2, 1, 3; each back on a root returns to the tab before it, first 3
        // to 1 and then 1 to 2.
        MainActivity main = openMain(2);
        tap(main, 1);
        tap(main, 3);
        main.onBackPressed();
        assertShown(main, 1, CatsFragment.class);
        main.onBackPressed();
        assertShown(main, 2, VitrinFragment.class);
        // On the first tab of the history, back has not started anything yet; only the next back
        // leaves the app.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onBackPressed();
        // Leaving goes through FinisherActivity: main is finishing, and the finisher built from
        // the captured intent finishes at once too.
        Intent finisher = shadowOf(main).getNextStartedActivity();
        assertEquals(FinisherActivity.class.getName(), finisher.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertTrue(Robolectric.buildActivity(FinisherActivity.class, finisher).setup().get().isFinishing());
    }

    @Test
    public void paymentLinkWithStatus1LogsOutAndShowsLogin() {
        logIn(USER, PASSWORD);
        // With a session, position 0 in the launching intent opens the profile on tab 0.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("position", 0);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        MainActivity main = controller.get();
        assertShown(main, 0, ProfileFragment.class);

        // the payment page in the browser returns through the link
        controller.pause().stop().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.galteto.rayanbook://1-0-0-0-@")))
                .restart().resume();
        // After the link is handled on the way back to the foreground, the session reports logged
        // out and the stored user row is gone.
        assertFalse(new SessionManager(new WeakReference<>(main)).isLoggedIn());
        assertNull(new Select().from(User_Table.class).executeSingle());
        // the profile screen sees the logged-out session and asks for the login a second later
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertShown(main, 0, LoginFragment.class);
    }

    @Test
    public void paymentLinkThatStartsTheAppIsHandledAndACutShortOneIsIgnored() {
        logIn(USER, PASSWORD);
        // the browser starts the app afresh with the link
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("com.galteto.rayanbook://1-0-0-0-@"));
        // Here the link arrives in the launching intent, so it is handled during creation rather
        // than through onNewIntent.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, link).setup().get();
        assertFalse(new SessionManager(new WeakReference<>(main)).isLoggedIn());
        assertShown(main, 0, LoginFragment.class);

        // A link with three dash-separated parts instead of five is ignored: nothing crashes and
        // the login screen stays.
        main.onNewIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("com.galteto.rayanbook://0-100000-100000")));
        assertShown(main, 0, LoginFragment.class);
    }

    /**
     * Returns the navigation controller's current fragment after requiring that the content frame
     * has exactly one child and that this child is that fragment's view, so a screen left attached
     * behind another fails the check.
     */
    private static Fragment shown(MainActivity main) {
        Fragment fragment = main.navController.getCurrentFrag();
        ViewGroup frame = main.findViewById(R.id.content_frame);
        assertEquals(1, frame.getChildCount());
        assertSame(fragment.getView(), frame.getChildAt(0));
        return fragment;
    }

    /**
     * All five tabs are checked, the given one selected and every other one unselected, so a stale
     * selection also fails.
     */
    private static void assertShown(MainActivity main, int tab, Class<?> screen) {
        assertEquals(screen, shown(main).getClass());
        for (int i = 0; i < 5; i++) {
            assertEquals(i == tab, main.tabLayout.getTabAt(i).getCustomView().isSelected());
        }
    }

    /**
     * The click posts its work to the main looper; idle runs it so that the fragment switch has
     * finished when tap returns.
     */
    private static void tap(MainActivity main, int tab) {
        main.tabLayout.getTabAt(tab).view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
