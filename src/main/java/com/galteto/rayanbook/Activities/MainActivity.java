/*
 * Runs the app's bottom-tab screen: five tabs, each with a root fragment from getRootFragment, and
 * FragNavController keeps one fragment stack per tab while FragmentHistory records tab taps so
 * back can walk them in reverse. onCreate builds the tabs and the controller, then shows the tab
 * given by the "position" extra (default 2) and starts the initial data task. It also handles a
 * payment return link and chooses a storage directory once. Return links in the app's own URI
 * scheme carry dash-separated payment results that update the cached user, show a dialog or toast,
 * or open a cart or book screen. A broadcast receiver, registered only while resumed, refreshes
 * the profile or address screen after SyncService reports a sync. setAvatar uploads a new avatar
 * and rebuilds the profile tab; it and the receiver read the shared navController, profileFragment
 * and resumed fields.
 */
package com.galteto.rayanbook.Activities;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.tabs.TabLayout;
import com.galteto.rayanbook.Async.getInitialStuffSplash;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.fragments.BaseFragment;
import com.galteto.rayanbook.fragments.BookDetailFragment;
import com.galteto.rayanbook.fragments.CatsFragment;
import com.galteto.rayanbook.fragments.LibraryFragment;
import com.galteto.rayanbook.fragments.LoginFragment;
import com.galteto.rayanbook.fragments.ProfileFragment;
import com.galteto.rayanbook.fragments.SearchFragment;
import com.galteto.rayanbook.fragments.VitrinFragment;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;
import com.galteto.rayanbook.utils.FragmentHistory;
import com.galteto.rayanbook.utils.Utils;
import com.galteto.rayanbook.views.FragNavController;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements BaseFragment.FragmentNavigation,
        FragNavController.TransactionListener, FragNavController.RootFragmentListener {

    // ---------------------------------------------------------------------------------------------
    /*  Variables ->
    /*  ---------------------------------------------------------------------------------------------*/

    // these values should always be in the same order as your tab icons
    public String[] tabNames;
    /**
     * Indexed by tab position, like selectedIcons and tabTitles; createTabView reads all three
     * with the same index, so each needs at least as many entries as tabNames, which sets the tab
     * count.
     */
    public int[] unselectedIcons = new int[]{
            R.drawable.ic_nav_user,
            R.drawable.ic_nav_list,
            R.drawable.ic_nav_home,
            R.drawable.ic_nav_search,
            R.drawable.ic_nav_library
    };
    /**
     * Paired by index with unselectedIcons in Utils.setDrawableSelector, so the selected state of
     * a tab's custom view shows the matching icon.
     */
    public int[] selectedIcons = new int[]{
            R.drawable.ic_nav_user_selected,
            R.drawable.ic_nav_list_selected,
            R.drawable.ic_nav_home_selected,
            R.drawable.ic_nav_search_selected,
            R.drawable.ic_nav_library_selected
    };
    /**
     * Text under each tab icon, also passed to setDrawableSelector; order must match the icon
     * arrays and getRootFragment's cases.
     */
    public String[] tabTitles = new String[]{"پروفایل", "دسته بندی", "ویترین", "جستجو", "کتابخانه"};
    /**
     * Holds the custom tab views that updateTabColors repaints; it does not drive the fragment
     * stacks itself.
     */
    public TabLayout tabLayout;
    public SessionManager sessionManager;
    /**
     * Null until onCreate builds it, which is why pushFragment, popFragment, replaceFragment and
     * onSaveInstanceState check for null.
     */
    public FragNavController navController;
    /**
     * Instance handed out as tab 0's root when logged in and re-initialised by syncReceiver;
     * replaced by a new instance after login or an accepted avatar upload.
     */
    public ProfileFragment profileFragment;
    /**
     * True between onResume and onPause; the setAvatar response reads it through isResumed and
     * skips all fragment work while the screen is paused.
     */
    public boolean resumed = false;
    // history of selected tabs, used for back navigation
    public FragmentHistory fragmentHistory;

    // ---------------------------------------------------------------------------------------------
    /*  Create View ->
    /*  ---------------------------------------------------------------------------------------------*/

    // Context Wrapper
    @Override
    public void attachBaseContext(Context base) {
        // Routes all view inflation of this activity through ViewPump's interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(base));
    }

    /**
     * Order matters: tabs exist before the controller, the controller before the first
     * switchToTab, and the listener is added only after the initial selection so startup does not
     * record a history entry.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        FrameLayout contentFrameLayout = (FrameLayout) findViewById(R.id.content_frame);
        // The length of this resource array is the number of tabs built and the root-fragment
        // count given to the controller.
        tabNames = getResources().getStringArray(R.array.tab_name);
        tabLayout = (TabLayout) findViewById(R.id.bottom_tab_layout);

        sessionManager = new SessionManager(new WeakReference<>(this));
        // add the tabs with their custom views
        initTabs();

        // Created before the controller so getRootFragment(0) can return it when the user is
        // logged in.
        profileFragment = new ProfileFragment();
        // Must exist before the tab listener below, which pushes every selection into it.
        fragmentHistory = new FragmentHistory();
        //FragNavController Initialization
        navController = FragNavController.newBuilder(savedInstanceState,
                getSupportFragmentManager(),
                R.id.content_frame)
                .transactionListener(this)
                .rootFragmentListener(this, tabNames.length)
                .build();

        // switchTab asks getRootFragment for the tab's root when its stack is empty; with no extra
        // the vitrin tab at index 2 is shown.
        switchToTab(getIntent().getIntExtra("position", 2));
        // TabLayout selects its first tab by itself; selecting the shown tab before the listener
        // is set makes a tap on it a reselect and a tap on tab 0 a selection
        tabLayout.getTabAt(getIntent().getIntExtra("position", 2)).select();

        tabLayout.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Recording the position before switching lets onBackPressed return to it; the
                // startup tab is never pushed, so history starts empty.
                fragmentHistory.push(tab.getPosition());
                selectTab(MainActivity.this, tab.getPosition());
            }

            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
                // A tap on the already shown tab drops its stack back to the root; selectTab then
                // repaints the tab colors.
                navController.clearStack();
                selectTab(MainActivity.this, tab.getPosition());
            }
        });
        // Starts the initial-data task on every creation, including recreation after a
        // configuration change.
        new getInitialStuffSplash(sessionManager, null).execute();
        // a payment return link that starts the app fresh reaches only onCreate
        if (savedInstanceState == null)
            handleDeepLink(getIntent());


        // The storage path is chosen only once and then kept in the session. With two external
        // dirs, the first is kept if it already holds more than one entry, else the second, else
        // the first; e.g. [primary with 3 files, removable] gives primary, [empty primary,
        // removable] gives removable.
        try {
            if (sessionManager.getStoragePath().equals("")) {
                File[] mFileStorage = ContextCompat.getExternalFilesDirs(MainActivity.this, null);
                if(mFileStorage.length == 2){
                    if(mFileStorage[0] != null){
                        File[] fList = mFileStorage[0].listFiles();
                        if (fList != null && fList.length > 1 && mFileStorage[0] != null)
                            sessionManager.setStoragePath(mFileStorage[0].getPath());
                        else if(mFileStorage[1] != null)
                            sessionManager.setStoragePath(mFileStorage[1].getPath());
                        else if(mFileStorage[0] != null)
                            sessionManager.setStoragePath(mFileStorage[0].getPath());
                    }
                }else if (mFileStorage.length == 1 && mFileStorage[0] != null){
                    // Single-volume devices use their only external files dir.
                    sessionManager.setStoragePath(mFileStorage[0].getPath());
                }
            }
            // Fallback when nothing above set a path, such as when three or more dirs come back or
            // the first of two is null.
            if (sessionManager.getStoragePath().equals("") && getExternalFilesDir(null) != null)
                sessionManager.setStoragePath(getExternalFilesDir(null).getPath());
        }catch (Exception e){
            // Any failure is only printed; the path may stay empty, and the directory step below
            // then does nothing.
            e.printStackTrace();
        }

        // Makes sure the chosen directory and its Download subfolder exist; mkdirs results are not
        // checked.
        if (!sessionManager.getStoragePath().isEmpty()) {
            File dir = new File(sessionManager.getStoragePath());
            if (!dir.exists()) {
                dir.mkdirs();
            }
            File downloadDir = new File(sessionManager.getStoragePath() + "/Download");
            if (!downloadDir.exists()) {
                downloadDir.mkdirs();
            }
        }

    }

    // ---------------------------------------------------------------------------------------------
    /*  onDestroy ->
    /*  ---------------------------------------------------------------------------------------------*/

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels Picasso requests tagged "vitrin" so pending image loads stop once the activity
        // is gone.
        Picasso.get().cancelTag("vitrin");
    }

    // ---------------------------------------------------------------------------------------------
    /*  onNewIntent ->
    /*  ---------------------------------------------------------------------------------------------*/

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Log.e("rayan", "onNewIntent -- onNewIntent -- onNewIntent -- onNewIntent -- onNewIntent");
        // An intent with newImage true drops the cached avatar for this member and uploads the
        // encoded image through setAvatar.
        if (intent.getBooleanExtra("newImage", false)) {
            User_Table user = new Select().from(User_Table.class).executeSingle();
            if(user != null) {
                Picasso.get().invalidate(AppConfig.URL_AVATAR + user.memId);
                setAvatar(user.token, func.encodeImage(new WeakReference<>(this)), user.memId);
            }else{
                // With no cached user, the session is marked logged out and the current fragment
                // becomes the login screen with the stack cleared.
                final SessionManager sessionManager = new SessionManager(new WeakReference<>(this));
                sessionManager.setLogin(false);
                navController.replaceFragment(new LoginFragment());
                navController.clearStack();
            }
        }
        // -1 marks an intent that asks for no particular tab.
        int position = intent.getIntExtra("position", -1);
        if (position != -1) {
            switchToTab(position);
        }
        // Unlike onCreate, every new intent is checked for a return link, since a running activity
        // receives it here.
        handleDeepLink(intent);
    }

    // ---------------------------------------------------------------------------------------------
    /*  OnOptionItemSelected ->
    /*  ---------------------------------------------------------------------------------------------*/

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar home button behaves exactly like the back key.
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    // ---------------------------------------------------------------------------------------------
    /*  OnPause ->
    /*  ---------------------------------------------------------------------------------------------*/

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with the registration in onResume, so sync broadcasts are only handled while the
        // screen is in front.
        unregisterReceiver(syncReceiver);
        resumed = false;
    }

    // ---------------------------------------------------------------------------------------------
    /*  OnResume ->
    /*  ---------------------------------------------------------------------------------------------*/

    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SyncService.CUSTOM_INTENT);
        // Passing the field handler, created on the main thread with the activity, makes onReceive
        // run on the main thread.
        registerReceiver(syncReceiver, intentFilter, null, handler);
        // Locale is reapplied to the base context on every resume.
        new mLocale().setLocale(getBaseContext());
    }

    // ---------------------------------------------------------------------------------------------
    /*  OnSaveInstanceState ->
    /*  ---------------------------------------------------------------------------------------------*/

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Lets the controller store its tab stacks so the builder in onCreate can restore them
        // from savedInstanceState.
        if (navController != null)
            navController.onSaveInstanceState(outState);
    }

    // ---------------------------------------------------------------------------------------------
    /*  OnStart ->
    /*  ---------------------------------------------------------------------------------------------*/

    @Override
    public void onStart() {
        super.onStart();
    }

    // ---------------------------------------------------------------------------------------------
    /*  OnStop ->
    /*  ---------------------------------------------------------------------------------------------*/

    @Override
    public void onStop() {
        super.onStop();
    }

    // ---------------------------------------------------------------------------------------------
    /*  Override Implement Methods ->
    /*  ---------------------------------------------------------------------------------------------*/
    @Override
    public void onFragmentTransaction(Fragment fragment, FragNavController.TransactionType transactionType) {
    }

    @Override
    public void onTabTransaction(Fragment fragment, int index) {
    }

    /**
     * Called by the controller when a tab has no stack yet; tab 0 depends on the login state at
     * that moment, and any index outside 0 to 4 throws.
     */
    @Override
    public Fragment getRootFragment(int i) {
        switch (i) {
            case 0:
                return sessionManager.isLoggedIn() ? profileFragment != null ? profileFragment : new ProfileFragment() : new LoginFragment();
            case 1:
                return new CatsFragment();
            case 2:
                return new VitrinFragment();
            case 3:
                return new SearchFragment();
            case 4:
                return new LibraryFragment();
        }
        throw new IllegalStateException("Need to send an index that we know");
    }

    // for handling back
    @Override
    public void onBackPressed() {
        // Back first pops inside the current tab; only at a tab root does it walk the tab history.
        // With one history entry it goes to tab 2 and empties the history, so the next back at a
        // root leaves the app through FinisherActivity.
        if (!navController.isRootFragment()) {
            navController.popFragment();
        } else {
            if (fragmentHistory.isEmpty()) {
                super.onBackPressed();
                // FinisherActivity is started with CLEAR_TOP and this activity finished, ending
                // the app's stack.
                startActivity(new Intent(MainActivity.this, FinisherActivity.class).setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
                finish();
            } else {
                if (fragmentHistory.getStackSize() > 1) {
                    // Goes to the position FragmentHistory.popPrevious returns and repaints the
                    // tabs for it.
                    int position = fragmentHistory.popPrevious();
                    switchToTab(position);
                    updateTabColors(position);
                } else {
                    switchToTab(2);
                    updateTabColors(2);
                    fragmentHistory.emptyStack();
                }
            }
        }
    }
    // ---------------------------------------------------------------------------------------------
    /*  Required Methods ->
    /*  ---------------------------------------------------------------------------------------------*/

    @Override
    public void pushFragment(Fragment fragment) {
        // Fragments may call in before onCreate has built the controller, so a null controller
        // makes these calls do nothing.
        if (navController != null)
            navController.pushFragment(fragment);
    }

    public void popFragment() {
        if (navController != null)
            navController.popFragment();
    }

    public void replaceFragment(Fragment fragment) {
        if (navController != null)
            navController.replaceFragment(fragment);
    }

    // ---------------------------------------------------------------------------------------------
    /*  Communicators ->
    /*  ---------------------------------------------------------------------------------------------*/

    public void popOutAndLogin() {
        // Sends the user to tab 0 with an empty stack and history and puts the login screen at its
        // root; any exception is printed and swallowed, which can leave the steps half done.
        try {
            switchToTab(0);
            updateTabColors(0);
            navController.clearStack();
            fragmentHistory.emptyStack();
            navController.replaceFragment(new LoginFragment());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * After login a fresh ProfileFragment becomes tab 0's root and the shared field, so the sync
     * refresh targets it; emptying the history means back from here exits.
     */
    public void replaceLoginWithProfile() {
        profileFragment = null;
        profileFragment = new ProfileFragment();
        fragmentHistory.emptyStack();
        navController.clearStack();
        switchToTab(0);
        updateTabColors(0);
        navController.replaceFragment(profileFragment);
    }

    /**
     * Unlike replaceLoginWithProfile, this keeps the current tab and history: it pops the top
     * fragment, replaces the one below with the new profile, then clears the stack.
     */
    public void popAndReplaceLoginWithProfile() {
        profileFragment = null;
        profileFragment = new ProfileFragment();
        navController.popFragment();
        navController.replaceFragment(profileFragment);
        navController.clearStack();
    }

    // ---------------------------------------------------------------------------------------------
    /*  Tab Colors ->
    /*  ---------------------------------------------------------------------------------------------*/

    // Set number of tabs
    public final void initTabs() {
        // Tabs are added in index order, so getTabAt(i) returns the tab just added and receives
        // the custom view for that position.
        if (tabLayout != null)
            for (int i = 0; i < tabNames.length; i++) {
                tabLayout.addTab(tabLayout.newTab());
                final TabLayout.Tab tab = tabLayout.getTabAt(i);
                if (tab != null)
                    tab.setCustomView(createTabView(i));
            }
    }

    // Setup tab view
    public final View createTabView(final int position) {
        // Inflated without a parent; the TabLayout attaches the view when it is set as the custom
        // view.
        View tabView = LayoutInflater.from(this).inflate(R.layout.tab_item_bottom, null);
        ImageView tabIcon = (ImageView) tabView.findViewById(R.id.tab_icon);
        final AutofitTextView tabTitle = (AutofitTextView) tabView.findViewById(R.id.tab_title);
        // The icon is a selector on the view's selected state, so setSelected in updateTabColors
        // swaps the icon while the title color is set separately.
        tabIcon.setImageDrawable(
                Utils.setDrawableSelector(this,
                        tabTitles[position], unselectedIcons[position], selectedIcons[position]));
        tabTitle.setText(tabTitles[position]);
        return tabView;
    }

    // Call this method to programmatically switch tabs
    public final void switchToTab(int position) {
        // Changes only the controller's stack and the tab look; it neither selects the TabLayout
        // tab nor touches the history.
        navController.switchTab(position);

        updateTabColors(position);
    }

    // Update tab colors
    public final void updateTabColors(int selectedIndex) {
        // Every tab is repainted: only the selected index gets the selected state and primary-dark
        // title, all others grey.
        for (int index = 0; index < tabNames.length; index++) {
            TabLayout.Tab currentTab = tabLayout.getTabAt(index);
            if (selectedIndex != index) {
                // Unselected
                if (currentTab != null && currentTab.getCustomView() != null) {
                    currentTab.getCustomView().setSelected(false);
                    AutofitTextView title = (AutofitTextView) currentTab.getCustomView().findViewById(R.id.tab_title);
                    title.setTextColor(ContextCompat.getColor(this, R.color.grey_500));
                }
            } else {
                // Selected
                if (currentTab != null && currentTab.getCustomView() != null) {
                    currentTab.getCustomView().setSelected(true);
                    AutofitTextView title = (AutofitTextView) currentTab.getCustomView().findViewById(R.id.tab_title);
                    title.setTextColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
                }
            }
        }
    }

    /**
     * Static form used from the anonymous listener and the setAvatar callback.
     */
    public static void selectTab(MainActivity mainActivity, int position) {
        mainActivity.switchToTab(position);
    }

    // ---------------------------------------------------------------------------------------------
    /*  Handle Deep Link ->
    /*  ---------------------------------------------------------------------------------------------*/


    public final void handleDeepLink(Intent intent) {
        Uri uri = intent.getData();
        if (uri != null && uri.getScheme().equals("com.galteto.rayanbook")) {
            String str = uri.toString().replace("com.galteto.rayanbook://", "");
            String[] parts = str.split("-");
            if (parts.length < 5)
                return;

            String status = parts[0];
            String amount = parts[1];
            String credit = parts[2];
            String paycode = parts[3];
            String trackid = parts[4];

            Log.e("rayan", uri.toString());
            try {
                // Status "0" is split by trackid: "@" is a credit purchase, text containing
                // "invoiceid" opens the cart, text containing "bookid" opens the book screen.
                if (status != null && status.equals("0")) {
                    if (trackid == null || trackid.equals("@")) {
                        // The credit from the link is stored on the cached user before the dialog
                        // shows; without a user only the dialog appears.
                        User_Table user = new Select().from(User_Table.class).executeSingle();
                        if (user != null) {
                            user.credit = credit;
                            user.save();
                        }
                        // Full-width, centered dialog with a transparent window background, so the
                        // layout's own background is what shows.
                        final Dialog dialog = new Dialog(MainActivity.this, android.R.style.Theme_Holo_Dialog_NoActionBar);
                        dialog.setContentView(R.layout.payment_success_dialog);
                        dialog.setCancelable(true);
                        dialog.setCanceledOnTouchOutside(true);
                        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
                        lp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        lp.height = WindowManager.LayoutParams.WRAP_CONTENT;
                        lp.gravity = Gravity.CENTER;
                        dialog.getWindow().setAttributes(lp);
                        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                        TextView priceTxt = (TextView) dialog.findViewById(R.id.priceTxt);
                        TextView title_dialog = (TextView) dialog.findViewById(R.id.title_dialog);
                        TextView balanceTxt = (TextView) dialog.findViewById(R.id.balanceTxt);

                        title_dialog.setText("میزان اعتبار خریداری شده : ");

                        // Amount and credit are passed through func.FarsiNum before display; the
                        // paycode is shown as received.
                        priceTxt.setText(func.FarsiNum(amount) + " ریال");
                        String des = "میزان اعتبار جدید : " + func.FarsiNum(credit)
                                + "\n\n" + "کد پیگیری : " + paycode;
                        balanceTxt.setText(des);
                        dialog.show();

                        // Marks the session as syncing and starts SyncService; its CUSTOM_INTENT
                        // broadcast reaches syncReceiver only while this screen is resumed.
                        sessionManager.setIsSyncing(true);
                        Intent syncIntent = new Intent(MainActivity.this, SyncService.class);
                        startService(syncIntent);
                    } else if (trackid != null &&
                            trackid.contains("invoiceid")) {
                        // Strips the "invoiceid$" prefix, e.g. "invoiceid$42" becomes "42"; an
                        // empty id opens nothing.
                        String mtrackid = trackid.replace("invoiceid$", "");
                        if (!mtrackid.equals("")) {
                            startActivity(new Intent(MainActivity.this, CartActivity.class)
                                    .putExtra("invoiceid", mtrackid));
                        }
                    } else if (trackid != null && trackid.contains("bookid")) {
                        Log.e("rayan", "come back : " + trackid);
                        // Strips "bookid$"; the id goes to BookDetailFragment under "Bookid" with
                        // buybook true and is pushed onto the current tab.
                        String mtrackid = trackid.replace("bookid$", "");
                        if (!mtrackid.equals("")) {
                            Bundle bundle = new Bundle();
                            bundle.putString("Bookid", mtrackid);
                            bundle.putBoolean("buybook", true);
                            BookDetailFragment bookDetailFragment = new BookDetailFragment();
                            bookDetailFragment.setArguments(bundle);
                            pushFragment(bookDetailFragment);
                        }
                    }

                } else if (status != null && status.equals("1")) {
                    // Status "1" marks the session logged out, deletes every User_Table row and
                    // shows tab 0.
                    sessionManager.setLogin(false);
                    new Delete().from(User_Table.class).execute();
                    switchToTab(0);
                    updateTabColors(0);
                } else if (status != null && status.equals("17")) {
                    // Each remaining known status shows its own long toast; any unlisted status
                    // does nothing.
                    Toast.makeText(getApplicationContext(), "انصراف از خرید", Toast.LENGTH_LONG).show();
                } else if (status != null && status.equals("12")) {
                    Toast.makeText(getApplicationContext(), "موجودی حساب کافی نیست", Toast.LENGTH_LONG).show();
                } else if (status != null && status.equals("13")) {
                    Toast.makeText(getApplicationContext(), "رمز خود را اشتباه وارد کردید", Toast.LENGTH_LONG).show();
                } else if (status != null && status.equals("14")) {
                    Toast.makeText(getApplicationContext(), "تعداد دفعات وارد کردن رمز بیش از حد مجاز است", Toast.LENGTH_LONG).show();
                } else if (status != null && status.equals("invalidmember")) {
                    Toast.makeText(getApplicationContext(), "کاربر یافت نشد", Toast.LENGTH_LONG).show();
                } else if (status != null && status.equals("donebefore")) {
                    Toast.makeText(getApplicationContext(), "این فاکتور قبلا پرداخت شده است", Toast.LENGTH_LONG).show();
                } else if (status != null && status.equals("packagenotfound")) {
                    Toast.makeText(getApplicationContext(), "فاکتور معتبر نیست", Toast.LENGTH_LONG).show();
                }
            } catch (NullPointerException e) {
                // Only NullPointerException is caught here, e.g. from a dialog window or view that
                // is missing.
                e.printStackTrace();
            }
        }

    }


    /**
     * Created during field initialisation on the main thread; used as the receiver's dispatch
     * handler.
     */
    public final Handler handler = new Handler();
    /**
     * Acts only on an isSynced broadcast while the current fragment has a tag: a tag containing
     * "Profile" re-inits the stored profileFragment, one containing "Adresses" has onResume called
     * directly to reload it.
     */
    public final BroadcastReceiver syncReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isSynced = intent.getBooleanExtra("isSynced", false);
            if (isSynced && getNavController(MainActivity.this) != null &&
                    getNavController(MainActivity.this).getCurrentFrag() != null &&
                    getNavController(MainActivity.this).getCurrentFrag().getTag() != null) {
                if (getNavController(MainActivity.this).getCurrentFrag().getTag().contains("Profile")) {
                    getProfileFragment(MainActivity.this).init();
                } else if (getNavController(MainActivity.this).getCurrentFrag().getTag().contains("Adresses")) {
                    getNavController(MainActivity.this).getCurrentFrag().onResume();
                }
            }
        }
    };

    /**
     * Static accessors read this activity's fields from anonymous classes and any caller holding
     * the activity.
     */
    public static FragNavController getNavController(MainActivity mainActivity) {
        return mainActivity.navController;
    }

    public static ProfileFragment getProfileFragment(MainActivity mainActivity) {
        return mainActivity.profileFragment;
    }

    public static FragmentHistory getFragmentHistory(MainActivity mainActivity) {
        return mainActivity.fragmentHistory;
    }

    public static boolean isResumed(MainActivity mainActivity) {
        return mainActivity.resumed;
    }

    // ---------------------------------------------------------------------------------------------
    /*  Upload Temp Avatar ->
    /*  ---------------------------------------------------------------------------------------------*/


    public final void setAvatar(final String token, final String avatar, final String memId) {
        // Posts status=setavatar with the token and encoded avatar to AppConfig.URL_API on the
        // shared Volley queue. On a summary of "ok" while resumed, it clears tab 0's stack, shows
        // tab 0 and installs a new ProfileFragment that also becomes the field; network errors
        // produce no feedback.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                JSONObject jObj;
                // The raw response goes through func.fixEncoding before JSON parsing.
                String fixedResponse = func.fixEncoding(response);
                if (isResumed(MainActivity.this)) {
                    // The cached avatar is dropped again on response so the next load fetches the
                    // uploaded image.
                    Picasso.get().invalidate(AppConfig.URL_AVATAR + memId);
                    try {
                        Log.e("rayan", fixedResponse);
                        jObj = new JSONObject(fixedResponse);
                        // getString throws JSONException when summary is absent, which the catch
                        // below logs.
                        if (jObj.getString("summary").equals("ok")) {
                            if (getNavController(MainActivity.this) != null) {
                                getNavController(MainActivity.this).clearStack();
                                selectTab(MainActivity.this, 0);
                                getNavController(MainActivity.this).replaceFragment(profileFragment = new ProfileFragment());
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                        Log.e("rayan", "jsonException");
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // Volley calls this when building the form body, reading the final parameters
                // captured by setAvatar.
                Map<String, String> params = new HashMap<>();
                params.put("status", "setavatar");
                params.put("token", token);
                params.put("avatar", avatar);
                return params;
            }

        };
        // Queued on the app-wide request queue under the tag "req_setavatar".
        AppController.getInstance().addToRequestQueue(strReq, "req_setavatar");
    }

}
