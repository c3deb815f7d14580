/*
 * Shows a downloaded, password-protected PDF book in a curl view and adds reading tools on top of
 * it: a search screen, jump to page, a zoomed PDF view, favorite content entries or favorite
 * pages, the content entries of the visible pages, a drawing screen and settings. onCreate reads
 * the intent extras and loads the MyBooks row and, for non-simple books, the content database. It
 * opens the PDF with pdfium using an MD5 password built from the two book ids, then feeds page
 * images to the curl view through BitmapProviderImpl, which reads a cached PNG or renders the
 * page. The tab bar gets one of three tab layouts, so the same action sits at different indices in
 * full, simple-with-DB and simple modes. Overlays share one full-screen touch catcher and are
 * closed through closeOverlays and hideViews. onPause closes the PDF document, onResume reopens
 * it, and static accessors let the anonymous listeners reach the activity's fields.
 */
package com.galteto.rayanbook.Activities;

import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPdfZoomChangeListener;
import com.github.zagum.switchicon.SwitchIconView;
import com.google.android.material.snackbar.Snackbar;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.contentRow;
import com.galteto.rayanbook.adapter.DatabaseAdapter;
import com.galteto.rayanbook.adapter.FavPagesRecyclerAdapter;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.MD5;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;
import com.galteto.rayanbook.index.FavListAdapter;
import com.galteto.rayanbook.index.IndexAdapter;
import com.galteto.rayanbook.index.index;
import com.sackcentury.shinebuttonlib.ShineButton;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import curl.CurlView;

import devlight.io.library.ntb.NavigationTabBar;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import me.angrybyte.numberpicker.listener.OnValueChangeListener;
import me.angrybyte.numberpicker.view.ActualNumberPicker;

/**
 * Implements OnValueChangeListener so the go-to-page number picker reports into onValueChanged,
 * and ComponentCallbacks2 so memory pressure reaches onTrimMemory, which can save progress and
 * recreate the activity.
 */
public class CurlRtlActivity extends AppCompatActivity implements OnValueChangeListener, ComponentCallbacks2 {
    /**
     * Holds persistent reader preferences such as curl enabled, sound, storage path, render
     * quality and the trim counter; it is read before the layout is set, so it must be created
     * first in onCreate.
     */
    public SessionManager sessionManager;
    public CurlView curlView;
    public NavigationTabBar tabBar;
    public MyBooks book;
    public RelativeLayout touchLayout;
    public TextView navigationNumberText;
    /**
     * Content rows of the book; filled with all content in onCreate for non-simple books, then
     * replaced with the rows of the visible page or pages each time the index tab opens. It stays
     * null if the database could not be opened.
     */
    public List<contentRow> pageContents;
    public List<contentRow> favoriteContents;
    /**
     * Page indices as strings, split from the "-"-joined MyBooks.favoritePages; the favorite-pages
     * grid and its delete dialog both index into this list, so removals must keep it and the
     * adapter in step.
     */
    public List<String> favoritePages;
    public DatabaseAdapter database;
    public RecyclerView indexRecycler;
    public RecyclerView favRecycler;
    public CardView indexCard;
    public CardView favCard;
    public TextView slidingTitle;
    /**
     * Scratch slot shared by BitmapProviderImpl.getBitmap and DrawableRenderTask: the task stores
     * the rendered page here, getBitmap draws it and then sets it back to null so one page's
     * drawable is not held after use.
     */
    public Drawable pageDrawable;
    /**
     * Last full-size page bitmap produced by BitmapRenderTask, which openDrawing writes to disk as
     * the drawing screen's source image.
     */
    public Bitmap pageBitmap;
    public TextView favSlidingTitle;
    public ActualNumberPicker numberPicker;

    /**
     * True from the start of the bookmark animation in saveProgressAndExit; the back key checks it
     * so a second press does not start another save-and-exit while the first is running.
     */
    public boolean bookmarkAnimating = false;
    /**
     * Set by the slide-out animation listener in hideSettings; while true, further hideSettings
     * calls do nothing, so overlapping slide-outs are not started.
     */
    public boolean settingsAnimating = false;
    /**
     * Read from the "simple" extra. When true, the content database is not opened and the reduced
     * tab set is used, with favorites kept as page indices in MyBooks.favoritePages instead of
     * database flags.
     */
    public boolean simple;
    /**
     * Only matters when simple is true: it adds the search tab at index 0 of the reduced tab set,
     * moving every other simple-mode tab up by one index.
     */
    public boolean simpleDB;
    /**
     * When true, the back key finishes without the bookmark animation and without saving reading
     * progress.
     */
    public boolean fromSearch;
    public boolean soundEnabled;
    /**
     * Set in onPause. In the search and go-to-page tab handlers the first selection after a pause
     * only clears it and deselects the tab; onTrimMemory also uses it to pick between a plain GC
     * and saving progress plus recreating.
     */
    public boolean paused = false;
    public CardView settingsCard;
    public Animation slideInAnimation;
    public Animation slideOutAnimation;
    public String digitalBookId;
    public ImageView bookmarkImage;
    /**
     * pdfiumCore and pdfDocument are created in onCreate, closed and set to null in onPause, and
     * rebuilt in onResume; the render tasks reach them through the static getters, so rendering
     * depends on onResume having reopened them.
     */
    public PdfiumCore pdfiumCore;
    public PdfDocument pdfDocument;
    public PDFView pdfView;
    public File pdfFile;
    /**
     * Page count reported by pdfium. It stays 0 when the document could not be opened, and then
     * onCreate deletes the PDF file and finishes; it is also the curl view's bitmap count and the
     * picker's maximum.
     */
    public int pageCount;
    /**
     * Starts as the "pageNumber" extra clamped to 0..pageCount, is then replaced by the curl
     * view's index, and is overwritten by the number picker; the back key compares it with the
     * curl index to decide whether progress changed.
     */
    public int currentPage;
    public ShineButton pageFavButton;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with ViewPump before the activity uses it, so views inflated
        // later go through ViewPump's inflation interceptors.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Decides orientation by comparing the display's current pixel size, not the configuration:
     * 1920x1080 gives landscape, 1080x1920 gives portrait, and a square display counts as portrait
     * because only a smaller height selects landscape.
     */
    public int getScreenOrientation() {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        return metrics.heightPixels < metrics.widthPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * Sets up the whole reader in a fixed order: locale and window flags, redirects for disabled
     * curl or a missing id, views, content database, the book row and PDF file checks, document
     * opening and page-count clamping, curl view and starting page, then the tab bar for the
     * current mode.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Locale is applied to the base context before setContentView, so inflated texts use it;
        // onResume applies it again.
        new mLocale().setLocale(getBaseContext());

        // FLAG_SECURE keeps the window's content out of screenshots and screen recordings and off
        // non-secure displays.
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_SECURE,
                WindowManager.LayoutParams.FLAG_SECURE);

        sessionManager = new SessionManager(new WeakReference<>(this));
        // When the curl reader is switched off in the session, the same intent extras are
        // forwarded to ViewerActivity and this activity finishes.
        if (!sessionManager.getCurlEnabled()) {
            startActivity(new Intent(this, ViewerActivity.class).putExtras(this.getIntent()));
            finish();
        }
        setContentView(R.layout.activity_curl);
        digitalBookId = getIntent().getStringExtra("digitalBookid");
        // An empty or "-" book id cannot locate a book folder, so a sync is flagged and started, a
        // not-found toast is shown and the activity finishes.
        if (digitalBookId.equals("") || digitalBookId.equals("-")) {
            sessionManager.setIsSyncing(true);
            startService(new Intent(this, SyncService.class));
            Toast.makeText(this, R.string.book_not_found, Toast.LENGTH_LONG).show();
            finish();
        }
        // Each extra falls back to a default when absent: not simple, no DB, page 0 (meaning use
        // saved progress) and not from search.
        simple = getIntent().getBooleanExtra("simple", false);
        simpleDB = getIntent().getBooleanExtra("simpleDB", false);
        currentPage = getIntent().getIntExtra("pageNumber", 0);
        soundEnabled = sessionManager.getSoundEnabled();
        fromSearch = getIntent().getBooleanExtra("isFromSearch", false);

        indexCard = findViewById(R.id.indexCardView);
        favCard = findViewById(R.id.favCardView);
        indexRecycler = findViewById(R.id.indexRecycler);
        favRecycler = findViewById(R.id.favRecycler);
        pdfView = findViewById(R.id.pdfView);
        navigationNumberText = findViewById(R.id.navigationNumberText);
        final SwitchIconView curlSwitch = findViewById(R.id.curlSwith);
        final SwitchIconView soundSwitch = findViewById(R.id.soundSwitch);
        settingsCard = findViewById(R.id.settingsCard);
        slidingTitle = findViewById(R.id.slidingTitle);
        favSlidingTitle = findViewById(R.id.favslidingTitle);
        touchLayout = findViewById(R.id.touchConsumerLayout);

        // Both settings animations are loaded once here and reused by toggleSettings and
        // hideSettings.
        slideInAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_in_setting);
        slideOutAnimation = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.slide_out_setting);

        pageFavButton = findViewById(R.id.pageFavShine);
        // The shine button needs the activity passed to init before its setChecked animation can
        // run in the add-page-favorite tab.
        pageFavButton.init(this);
        bookmarkImage = findViewById(R.id.bookmark);

        // Marks the curl reader as active in the session; onPause writes it again, and only
        // onTrimMemory or the curl switch turn it off, which sends later launches to
        // ViewerActivity.
        sessionManager.setCurlEnabled(true);
        if (!simple) {
            try {
                // The content database is opened only long enough to read all rows and is then
                // closed; each later query reopens and closes it. Any failure is printed and
                // pageContents stays null.
                database = new DatabaseAdapter(new WeakReference<>(this), digitalBookId);
                database.open();

                pageContents = database.getAllContent();
                database.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Confirms the number picker's choice: picker values run 1..pageCount while curl indices
        // start at 0, so value 5 stored in currentPage opens index 4, and then the picker and this
        // text are hidden.
        navigationNumberText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tabBar.deselect();
                curlView.setCurrentIndex(currentPage - 1);
                numberPicker.setVisibility(View.GONE);
                navigationNumberText.setVisibility(View.GONE);
            }
        });

        pdfiumCore = new PdfiumCore(this);

        // The PDF lives at <storage path>/<id>/<id>.pdf, and cached page images sit in the same
        // folder as <index>.png.
        pdfFile = new File(sessionManager.getStoragePath() + "/" + digitalBookId + "/" + digitalBookId + ".pdf");

        // ActiveAndroid query for the first MyBooks row with this digital id; executeSingle gives
        // null when no row matches.
        book = new Select().from(MyBooks.class).where("digitalBookid = ?", digitalBookId).executeSingle();
        // With no MyBooks row, a non-cancelable dialog is shown whose button flags and starts a
        // sync and finishes, and the return stops setup here, leaving curlView and the tab bar
        // unset; onPause and onSaveInstanceState check curlView for null.
        if (book == null) {
            new MaterialDialog.Builder(this)
                    .content("کتاب یافت نشد. لطفا از طریق صفحه پروفایل و کلید بروزرسانی در بالای صفحه نسبت به آپدیت وضعیت حساب خود اقدام نمایید")
                    .negativeText(R.string.ok)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            getSessionManager(CurlRtlActivity.this).setIsSyncing(true);
                            startService(new Intent(CurlRtlActivity.this, SyncService.class));
                            finish();
                        }
                    }).cancelable(false).autoDismiss(false).canceledOnTouchOutside(false).show();
            return;

        }

        // A missing PDF shows a non-cancelable dialog whose only button finishes the activity.
        if (!pdfFile.exists()) {
            new MaterialDialog.Builder(this)
                    .content("کتاب یافت نشد. لطفا این کتاب را حذف و مجددا بارگذاری نمایید")
                    .negativeText(R.string.ok)
                    .onNegative(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                            finish();
                        }
                    }).cancelable(false).autoDismiss(false).canceledOnTouchOutside(false).show();
        }

        // The document password is the MD5 of Bookid followed by digitalBookid; onResume and
        // toggleZoom build it the same way, so all three must change together.
        if (!book.digitalBookid.isEmpty() && !book.Bookid.isEmpty()) {
            MD5 md5 = new MD5();
            String pass = md5.md5(book.Bookid + book.digitalBookid);
            ParcelFileDescriptor pfd;
            try {
                pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                pdfDocument = pdfiumCore.newDocument(pfd, pass);
                pageCount = pdfiumCore.getPageCount(pdfDocument);
                // A stored pageCount of -1 means not known yet, so it is filled from the opened
                // document and saved once.
                if (book.pageCount == -1) {
                    book.pageCount = pageCount;
                    book.save();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // Clamps the requested page into 0..pageCount; for example a "pageNumber" of 500 in a
        // 320-page book becomes 320, and -3 becomes 0.
        if (currentPage < 0)
            currentPage = 0;
        if (currentPage > pageCount)
            currentPage = pageCount;

        numberPicker = findViewById(R.id.actual_picker);
        numberPicker.setListener(this);
        // The picker's maximum is the page count; a count of 0 means the document was not opened,
        // so the PDF file is deleted and the activity finishes.
        if (pageCount > 0) {
            numberPicker.setMaxValue(pageCount);
        } else {
            try {
                pdfFile.delete();
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        curlView = findViewById(R.id.curl);
        // The provider supplies each page image and the page count, and the observer switches
        // between one and two page view modes whenever the curl view's size changes.
        curlView.setBitmapProvider(new BitmapProviderImpl());
        curlView.setSizeChangedObserver(new ViewModeObserver());
        // Two pages are shown side by side in landscape, sound follows the saved preference, and
        // the last page is set not to curl.
        curlView.set2PagesLandscape(true);
        curlView.setEnableSoundEffect(soundEnabled);
        curlView.setAllowLastPageCurl(false);
        // On a fresh start a non-zero "pageNumber" extra wins over saved reading progress; a
        // progress of 0 leaves the curl view's own starting index. After recreation the saved
        // "currentIndex" and sound flag are used instead.
        if (savedInstanceState == null) {
            if (currentPage != 0) {
                curlView.setCurrentIndex(currentPage);
            } else {
                if (book.readingProgress != 0) {
                    curlView.setCurrentIndex(book.readingProgress);
                }
            }
        } else {
            soundEnabled = savedInstanceState.getBoolean("soundEnabled");
            int index = savedInstanceState.getInt("currentIndex");
            // The switch is set on without animation because it is restored, not clicked.
            curlSwitch.setIconEnabled(true, false);
            curlView.setCurrentIndex(index);
        }

        // currentPage now holds the index actually shown, so the back key treats exit as no
        // progress change until the user moves to another page.
        currentPage = curlView.getCurrentIndex();

        // Full-screen catcher shown behind open overlays. A touch with settings open slides
        // settings out; otherwise all overlays are hidden and the tab is deselected. Returning
        // true keeps the touch from reaching the curl view underneath.
        touchLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (settingsCard.getVisibility() == View.VISIBLE) {
                    hideSettings();
                } else {
                    hideViews(true);
                }
                return true;
            }
        });

        // Turns the curl reader off: the icon animates to off, and 500 ms later the session flag
        // is cleared and ViewerActivity opens at the index captured at click time, with the same
        // book id and mode flags, before this activity finishes.
        curlSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                curlSwitch.setIconEnabled(false, true);

                //remember current page index
                final int currentIndex = curlView.getCurrentIndex();

                // The Handler is created on the main thread, so the delayed runnable runs there
                // and may start activities and finish this one.
                Handler handler = new Handler();

                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        getSessionManager(CurlRtlActivity.this).setCurlEnabled(false);

                        Intent intent = new Intent(CurlRtlActivity.this, ViewerActivity.class);


                        intent.putExtra("digitalBookid", getBookId(CurlRtlActivity.this));
                        intent.putExtra("simple", isSimple(CurlRtlActivity.this));
                        intent.putExtra("simpleDB", isSimpleDB(CurlRtlActivity.this));
                        intent.putExtra("pageNumber", currentIndex);
                        startActivity(intent);
                        finish();
                    }
                }, 500);
            }
        });

        // Flips sound on or off in three places kept in step, the switch icon, the curl view and
        // the soundEnabled field, then persists the new value in the session.
        soundSwitch.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (isSoundEnabled(CurlRtlActivity.this)) {
                    soundSwitch.setIconEnabled(false, true);
                    getCurlView(CurlRtlActivity.this).setEnableSoundEffect(false);
                    setSoundEnabled(CurlRtlActivity.this, false);
                } else {
                    soundSwitch.setIconEnabled(true, true);
                    getCurlView(CurlRtlActivity.this).setEnableSoundEffect(true);
                    setSoundEnabled(CurlRtlActivity.this, true);
                }
                getSessionManager(CurlRtlActivity.this).setSoundEnabled(isSoundEnabled(CurlRtlActivity.this));
            }
        });
        // Initial switch states come from the saved preference for sound and are always on for
        // curl, since this reader is showing.
        soundSwitch.setIconEnabled(soundEnabled);
        curlSwitch.setIconEnabled(true);


        this.tabBar = findViewById(R.id.ntb_horizontal);

        // Tab order for each mode. Full: 0 search, 1 go to page, 2 zoom, 3 favorite entries, 4
        // page entries, 5 drawing, 6 settings. Simple with DB: the same first three, then 3 add
        // page favorite, 4 favorite pages, 5 drawing, 6 settings. Simple without DB drops search,
        // so each simple tab moves down one index.
        final ArrayList<NavigationTabBar.Model> modelsFull = new ArrayList<>();
        final ArrayList<NavigationTabBar.Model> modelsSimple = new ArrayList<>();

        if (simpleDB) {
            modelsSimple.add(
                    new NavigationTabBar.Model.Builder(
                            VectorDrawableCompat.create(getResources(), R.drawable.ic_search_vector, null),
                            0
                    ).build()
            );
        }
        modelsSimple.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_code_tags, null),
                        0
                ).build()
        );
        // The zoom tab shows a minus icon while selected and a plus icon otherwise, reflecting
        // whether the zoomed PDF view is open.
        modelsSimple.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_plus_circle_outline, null),
                        0
                ).selectedIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_minus_circle_outline, null)).build()
        );
        modelsSimple.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_book_plus, null),
                        0
                ).build()
        );
        modelsSimple.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_book_vector, null),
                        0
                ).build()
        );
        modelsSimple.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_create_black_24px, null),
                        0
                ).build()
        );
        modelsSimple.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_settings_black_24px, null),
                        0
                ).build()
        );

        modelsFull.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_search_vector, null),
                        0
                ).build()
        );
        modelsFull.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_code_tags, null),
                        0
                ).build()
        );
        modelsFull.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_plus_circle_outline, null),
                        0
                ).selectedIcon(VectorDrawableCompat.create(getResources(), R.drawable.ic_minus_circle_outline, null)).build()
        );
        modelsFull.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_star_rate, null),
                        0
                ).build()
        );
        modelsFull.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_view_list_vector, null),
                        0
                ).build()
        );
        modelsFull.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_create_black_24px, null),
                        0
                ).build()
        );
        modelsFull.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_settings_black_24px, null),
                        0
                ).build()
        );

        // Full mode: the content database exists, so favorites and page entries come from it. All
        // actions run in onEndTabSelected, after the tab's selection animation ends.
        if (!simple) {
            tabBar.setModels(modelsFull);
            tabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
                @Override
                public void onStartTabSelected(NavigationTabBar.Model model, int index) {
                }

                @Override
                public void onEndTabSelected(NavigationTabBar.Model model, int index) {
                    switch (index) {
                        case 0: {//Search
                            // The first search selection after a pause only clears paused and
                            // deselects, without opening the search screen.
                            if (isPaused(CurlRtlActivity.this)) {
                                setPaused(CurlRtlActivity.this, false);
                                getTabBar(CurlRtlActivity.this).deselect();
                            } else {
                                // Overlays are hidden and the tab deselected before the search
                                // screen opens, so returning finds the plain reader.
                                hideViews(true);
                                tabBar.deselect();
                                startActivity(new Intent(CurlRtlActivity.this, BooksSearchActivity.class)
                                        .putExtra("digitalBookid", getBookId(CurlRtlActivity.this))
                                        .putExtra("title", getBook(CurlRtlActivity.this).title));
                            }
                            break;
                        }
                        case 1: {//Go to page
                            // Shows the number picker; the confirm text appears only after the
                            // first value change in onValueChanged.
                            hideViews(true);
                            getNumberPicker(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                            break;
                        }
                        case 2: {//Zoom
                            toggleZoomView(CurlRtlActivity.this);
                            break;
                        }
                        case 3: {//fav
                            // hideViews(false) closes other overlays but keeps this tab selected
                            // while its list is shown.
                            hideViews(false);
                            try {
                                // Reads all rows flagged as favorite from the content database,
                                // opening and closing it around the query.
                                getDatabase(CurlRtlActivity.this).open();
                                setFavoriteContents(CurlRtlActivity.this, getDatabase(CurlRtlActivity.this).getAllFavorite());

                                getDatabase(CurlRtlActivity.this).close();

                                final ArrayList<index> favList = new ArrayList<>();
                                for (int i = 0; i < getFavoriteContents(CurlRtlActivity.this).size(); i++) {
                                    // Band ids starting with "0-" lose that prefix, so "0-12"
                                    // becomes "12"; the result goes through
                                    // func.FarsiNumAndReverse and is put before the row title as
                                    // the list text.
                                    String band = getFavoriteContents(CurlRtlActivity.this).get(i).getBandId();
                                    if (band.startsWith("0-"))
                                        band = band.substring(2);
                                    favList.add(new index(
                                            getFavoriteContents(CurlRtlActivity.this).get(i).getId(),
                                            func.FarsiNumAndReverse(band) + " " + getFavoriteContents(CurlRtlActivity.this).get(i).getTitle(),
                                            getFavoriteContents(CurlRtlActivity.this).get(i).getFavorite(),
                                            getFavoriteContents(CurlRtlActivity.this).get(i).getPageNo(),
                                            getFavoriteContents(CurlRtlActivity.this).get(i).getFileName()));
                                }

                                // With no favorites a snackbar is shown and the tab deselected,
                                // and no card opens.
                                if (favList.size() < 1) {
                                    Snackbar.make(tabBar, R.string.empty_favorite, Snackbar.LENGTH_SHORT).show();
                                    tabBar.deselect();
                                } else {
                                    getFavSlidingTitle(CurlRtlActivity.this).setText(R.string.favorites);
                                    final FavListAdapter favAdapter = new FavListAdapter(CurlRtlActivity.this, favList);
                                    favAdapter.setOnItemClickListener(new FavListAdapter.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            // The entry's file-name value is used as the curl page
                                            // index to jump to, then all overlays close.
                                            getCurlView(CurlRtlActivity.this).setCurrentIndex(favList.get(position).getFileName());
                                            hideViews(true);
                                        }
                                    });
                                    favAdapter.setOnLongItemClickListener(new FavListAdapter.OnLongItemClickListener() {
                                        @Override
                                        public void onLongItemClick(View view, final int position) {
                                            // After confirmation the row's favorite flag is set to
                                            // 0 in the database before the entry is removed from
                                            // the list, since the id is read from the list by
                                            // position; removing the last entry shows the empty
                                            // title and hides the list.
                                            new MaterialDialog.Builder(CurlRtlActivity.this)
                                                    .content(R.string.delete_fav_q)
                                                    .positiveText(R.string.yes)
                                                    .negativeText(R.string.no)
                                                    .contentGravity(GravityEnum.CENTER)
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            getDatabase(CurlRtlActivity.this).open();
                                                            getDatabase(CurlRtlActivity.this).updateFavorite(favList.get(position).getId(), 0);
                                                            favList.remove(position);
                                                            getDatabase(CurlRtlActivity.this).close();
                                                            favAdapter.notifyItemRemoved(position);
                                                            if (favList.size() < 1) {
                                                                getFavSlidingTitle(CurlRtlActivity.this).setText(getString(R.string.empty_favorite));
                                                                getFavRecycler(CurlRtlActivity.this).setVisibility(View.GONE);
                                                            }
                                                        }
                                                    }).positiveColor(ContextCompat.getColor(CurlRtlActivity.this, R.color.colorPrimaryDark))
                                                    .widgetColor(ContextCompat.getColor(CurlRtlActivity.this, R.color.colorPrimaryDark))
                                                    .show();
                                        }
                                    });

                                    // The card and touch catcher are shown last, once the list has
                                    // its adapter and layout manager.
                                    getFavRecycler(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                    getFavRecycler(CurlRtlActivity.this).setAdapter(favAdapter);
                                    getFavRecycler(CurlRtlActivity.this).setLayoutManager(new LinearLayoutManager(CurlRtlActivity.this));

                                    getFavCard(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                    getTouchLayout(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }


                        case 4: {//index
                            hideViews(false);
                            try {
                                final ArrayList<index> indexList = new ArrayList<>();
                                // 2: two pages side by side, 1: single page
                                if (getCurlView(CurlRtlActivity.this).getViewMode() == 2) {
                                    // In two-page mode entries come for indices current-1 and
                                    // current, so index 10 lists pages 9 and 10; in one-page mode
                                    // only the current index is queried.
                                    getDatabase(CurlRtlActivity.this).open();
                                    setPageContents(CurlRtlActivity.this, getDatabase(CurlRtlActivity.this).getAllContentForTwoPages(getCurlView(CurlRtlActivity.this).getCurrentIndex() - 1, getCurlView(CurlRtlActivity.this).getCurrentIndex()));
                                    getDatabase(CurlRtlActivity.this).close();
                                    if (getPageContents(CurlRtlActivity.this).size() > 0) {
                                        for (int i = 0; i < getPageContents(CurlRtlActivity.this).size(); i++) {
                                            // Same label building as the favorites list: strip a
                                            // leading "0-", convert with func.FarsiNumAndReverse
                                            // and prefix it to the title.
                                            String band = getPageContents(CurlRtlActivity.this).get(i).getBandId();
                                            if (band.startsWith("0-"))
                                                band = band.substring(2);
                                            indexList.add(new index(
                                                    getPageContents(CurlRtlActivity.this).get(i).getId(),
                                                    func.FarsiNumAndReverse(band) + " " + getPageContents(CurlRtlActivity.this).get(i).getTitle(),
                                                    getPageContents(CurlRtlActivity.this).get(i).getFavorite(),
                                                    getPageContents(CurlRtlActivity.this).get(i).getPageNo(),
                                                    getPageContents(CurlRtlActivity.this).get(i).getFileName()));

                                        }
                                    }
                                } else if (getCurlView(CurlRtlActivity.this).getViewMode() == 1) {
                                    getDatabase(CurlRtlActivity.this).open();
                                    setPageContents(CurlRtlActivity.this, getDatabase(CurlRtlActivity.this).getAllContentForPage(getCurlView(CurlRtlActivity.this).getCurrentIndex()));
                                    getDatabase(CurlRtlActivity.this).close();
                                    if (getPageContents(CurlRtlActivity.this).size() > 0) {
                                        for (int i = 0; i < getPageContents(CurlRtlActivity.this).size(); i++) {
                                            String band = getPageContents(CurlRtlActivity.this).get(i).getBandId();
                                            if (band.startsWith("0-"))
                                                band = band.substring(2);
                                            indexList.add(new index(
                                                    getPageContents(CurlRtlActivity.this).get(i).getId(),
                                                    func.FarsiNumAndReverse(band) + " " + getPageContents(CurlRtlActivity.this).get(i).getTitle(),
                                                    getPageContents(CurlRtlActivity.this).get(i).getFavorite(),
                                                    getPageContents(CurlRtlActivity.this).get(i).getPageNo(),
                                                    getPageContents(CurlRtlActivity.this).get(i).getFileName()));

                                        }
                                    }
                                }

                                // With no entries for the visible pages a snackbar is shown and
                                // the tab deselected instead of opening an empty card.
                                if (indexList.size() < 1) {
                                    Snackbar.make(tabBar, R.string.no_content, Snackbar.LENGTH_SHORT).show();
                                    tabBar.deselect();
                                } else {
                                    getSlidingTitle(CurlRtlActivity.this).setText(R.string.page_content);
                                    final IndexAdapter indexAdapter = new IndexAdapter(CurlRtlActivity.this, indexList);
                                    indexAdapter.setOnItemClickListener(new IndexAdapter.OnItemClickListener() {
                                        @Override
                                        public void onItemClick(View view, int position) {
                                            // Clicking a row toggles its star and the stored
                                            // favorite flag together: checked becomes 0 and
                                            // unchecked, unchecked becomes 1 and checked with its
                                            // shine animation.
                                            ShineButton favStar = view.findViewById(R.id.favStarImageBtn);

                                            getDatabase(CurlRtlActivity.this).open();

                                            if (favStar.isChecked()) {
                                                getDatabase(CurlRtlActivity.this).updateFavorite(indexList.get(position).getId(), 0);
                                                favStar.setChecked(false);
                                            } else if (!favStar.isChecked()) {
                                                getDatabase(CurlRtlActivity.this).updateFavorite(indexList.get(position).getId(), 1);
                                                favStar.setChecked(true, true);
                                            }

                                            getDatabase(CurlRtlActivity.this).close();

                                        }
                                    });

                                    getIndexRecycler(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                    getIndexRecycler(CurlRtlActivity.this).setAdapter(indexAdapter);
                                    getIndexRecycler(CurlRtlActivity.this).setLayoutManager(new LinearLayoutManager(CurlRtlActivity.this));

                                    getIndexCard(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                    getTouchLayout(CurlRtlActivity.this).setVisibility(View.VISIBLE);

                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }

                        case 5: {//WhiteBoard
                            hideViews(false);
                            // Below Jelly Bean only a toast is shown; otherwise openDrawing
                            // prepares the page image, starts the drawing screen and finishes this
                            // activity.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                Toast.makeText(CurlRtlActivity.this, R.string.not_available_on_your_device, Toast.LENGTH_LONG).show();
                            } else {
                                openDrawing(CurlRtlActivity.this);
                            }
                            break;
                        }

                        case 6: {//settings
                            // Opens settings or, if already visible, slides them out.
                            toggleSettings(CurlRtlActivity.this);
                            break;
                        }
                    }
                }
            });
        } else if (simple) {
            // Simple mode: there is no content database, so favorites are page indices stored in
            // MyBooks.favoritePages, and tab indices depend on simpleDB.
            tabBar.setModels(modelsSimple);
            tabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
                @Override
                public void onStartTabSelected(NavigationTabBar.Model model, int index) {
                }

                @Override
                public void onEndTabSelected(final NavigationTabBar.Model model, int index) {
                    //if simpleDB
                    if (isSimpleDB(CurlRtlActivity.this)) {
                        // simpleDB layout: search at 0 moves every other simple action to the next
                        // index.
                        switch (index) {
                            case 0: {//Search
                                if (isPaused(CurlRtlActivity.this)) {
                                    setPaused(CurlRtlActivity.this, false);
                                    getTabBar(CurlRtlActivity.this).deselect();
                                } else {
                                    hideViews(true);
                                    tabBar.deselect();
                                    // The search screen also gets simpleDB here, unlike the
                                    // full-mode search tab.
                                    startActivity(new Intent(CurlRtlActivity.this, BooksSearchActivity.class)
                                            .putExtra("digitalBookid", getBookId(CurlRtlActivity.this))
                                            .putExtra("title", getBook(CurlRtlActivity.this).title)
                                            .putExtra("simpleDB", isSimpleDB(CurlRtlActivity.this))
                                    );
                                }

                                break;
                            }

                            case 1: {//Go to page
                                // Like search, the first go-to-page selection after a pause only
                                // clears paused and deselects.
                                if (isPaused(CurlRtlActivity.this)) {
                                    setPaused(CurlRtlActivity.this, false);
                                    getTabBar(CurlRtlActivity.this).deselect();
                                } else {
                                    hideViews(true);
                                    getNumberPicker(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                            case 2: {//Zoom
                                toggleZoomView(CurlRtlActivity.this);
                                break;
                            }
                            case 3: {//add to fav page
                                // Flashes the shine button while the current curl index is added
                                // to the "-"-joined favoritePages of a freshly read MyBooks row.
                                // An empty string becomes just the index; otherwise the index is
                                // appended only if not already listed, so "3-17" with index 17
                                // stays "3-17" and with index 20 becomes "3-17-20".
                                hideViews(false);
                                pageFavButton.setVisibility(View.VISIBLE);
                                pageFavButton.setChecked(true, true);
                                book = new Select().from(MyBooks.class).where("digitalBookid = ?", getBookId(CurlRtlActivity.this)).executeSingle();
                                if (book != null) {
                                    if (book.favoritePages.equals("")) {
                                        book.favoritePages = getCurlView(CurlRtlActivity.this).getCurrentIndex() + "";
                                    } else {
                                        boolean exist = false;
                                        String[] pages = book.favoritePages.split("-");
                                        if (pages.length > 0) {
                                            for (String page : pages) {
                                                if (page.equals(getCurlView(CurlRtlActivity.this).getCurrentIndex() + ""))
                                                    exist = true;

                                            }
                                        }

                                        if (!exist)
                                            book.favoritePages = book.favoritePages + "-" + getCurlView(CurlRtlActivity.this).getCurrentIndex();
                                    }
                                    book.save();
                                } else {
                                    // A missing row shows an error toast and flags and starts a
                                    // sync instead of saving.
                                    Toast.makeText(CurlRtlActivity.this, "خطا در خواندن دیتابیس این کتاب - درحال دریافت مجدد اطلاعات از سرور", Toast.LENGTH_LONG).show();
                                    getSessionManager(CurlRtlActivity.this).setIsSyncing(true);
                                    startService(new Intent(CurlRtlActivity.this, SyncService.class));
                                }

                                // After 1.5 s the shine button is hidden and the tab deselected,
                                // even when saving failed.
                                android.os.Handler handler = new android.os.Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pageFavButton.setVisibility(View.GONE);
                                        tabBar.deselect();
                                    }
                                }, 1500);



                                break;
                            }
                            case 4: {//list of page fav
                                try {
                                    hideViews(false);
                                    // The book row is re-read so the list reflects favorites saved
                                    // since onCreate, and its "-"-separated string is split into
                                    // favoritePages.
                                    book = new Select().from(MyBooks.class).where("digitalBookid = ?", digitalBookId).executeSingle();
                                    String[] favPages = book.favoritePages.split("-");
                                    favoritePages = new ArrayList<>();
                                    Collections.addAll(favoritePages, favPages);

                                    if (favoritePages.size() < 1) {
                                        Snackbar.make(tabBar, getString(R.string.empty_favorite), Snackbar.LENGTH_SHORT).show();
                                        tabBar.deselect();
                                    } else {
                                        getFavSlidingTitle(CurlRtlActivity.this).setText(R.string.favorite_pages);
                                        // Favorite pages are shown as a four-column grid; the
                                        // click and long-click handlers are attached through
                                        // ItemClickSupport on the shared favorites recycler.
                                        final FavPagesRecyclerAdapter recAdapter = new FavPagesRecyclerAdapter(CurlRtlActivity.this, favoritePages);

                                        ItemClickSupport.addTo(CurlRtlActivity.getFavRecycler(CurlRtlActivity.this)).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                                            @Override
                                            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                                                // Empty entries are skipped, and an entry that does
                                                // not parse as an integer only prints its exception;
                                                // in both cases the overlays still close.
                                                if (!getFavoritePages(CurlRtlActivity.this).get(position).isEmpty()) {
                                                    try {
                                                        getCurlView(CurlRtlActivity.this).setCurrentIndex(Integer.parseInt(getFavoritePages(CurlRtlActivity.this).get(position)));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                hideViews(true);
                                            }
                                        });

                                        ItemClickSupport.addTo(getFavRecycler(CurlRtlActivity.this)).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                                            @Override
                                            public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View v) {

                                                new MaterialDialog.Builder(CurlRtlActivity.this)
                                                        .content(getString(R.string.delete_fav_q))
                                                        .positiveText(getString(R.string.yes))
                                                        .negativeText(getString(R.string.no))
                                                        .contentGravity(GravityEnum.CENTER)
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                // The confirmed entry is removed and the rest joined
                                                                // back with "-" and saved, so ["3","17","20"] minus
                                                                // position 1 stores "3-20"; then the adapter is told
                                                                // of the removal and an empty list shows the empty
                                                                // title.
                                                                getFavoritePages(CurlRtlActivity.this).remove(position);
                                                                book.favoritePages = TextUtils.join("-", getFavoritePages(CurlRtlActivity.this));
                                                                book.save();

                                                                recAdapter.notifyItemRemoved(position);
                                                                if (getFavoritePages(CurlRtlActivity.this).size() < 1) {
                                                                    getFavSlidingTitle(CurlRtlActivity.this).setText(getString(R.string.empty_favorite));
                                                                    getFavRecycler(CurlRtlActivity.this).setVisibility(View.GONE);
                                                                }


                                                            }
                                                        }).positiveColor(ContextCompat.getColor(CurlRtlActivity.this, R.color.colorPrimaryDark))
                                                        .widgetColor(ContextCompat.getColor(CurlRtlActivity.this, R.color.colorPrimaryDark))
                                                        .show();

                                                return false;
                                            }
                                        });


                                        getFavRecycler(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                        getFavRecycler(CurlRtlActivity.this).setAdapter(recAdapter);
                                        getFavRecycler(CurlRtlActivity.this).setLayoutManager(new GridLayoutManager(CurlRtlActivity.this, 4));

                                        getFavCard(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                        getTouchLayout(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }

                            case 5: {//WhiteBoard
                                hideViews(false);
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    Toast.makeText(CurlRtlActivity.this, R.string.not_available_on_your_device, Toast.LENGTH_LONG).show();
                                } else {
                                    openDrawing(CurlRtlActivity.this);
                                }
                                break;
                            }

                            case 6: {//settings
                                toggleSettings(CurlRtlActivity.this);
                                break;
                            }
                        }
                    } else {

                        // Simple mode without DB: 0 go to page, 1 zoom, 2 add page favorite, 3
                        // favorite pages, 4 drawing, 5 settings, each with the same behavior as
                        // the simpleDB tab one index higher.
                        switch (index) {
                            case 0: {//Go to page
                                if (isPaused(CurlRtlActivity.this)) {
                                    setPaused(CurlRtlActivity.this, false);
                                    getTabBar(CurlRtlActivity.this).deselect();
                                } else {
                                    hideViews(true);
                                    getNumberPicker(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                }
                                break;
                            }
                            case 1: {//Zoom
                                toggleZoomView(CurlRtlActivity.this);
                                break;
                            }
                            case 2: {//add to fav page
                                hideViews(false);
                                // Same flow as the simpleDB add-favorite tab: de-duplicated append
                                // of the current index to favoritePages, a sync on a missing row,
                                // and the shine button hidden after 1.5 s.
                                pageFavButton.setVisibility(View.VISIBLE);
                                pageFavButton.setChecked(true, true);
                                book = new Select().from(MyBooks.class).where("digitalBookid = ?", getBookId(CurlRtlActivity.this)).executeSingle();
                                if (book != null) {
                                    if (book.favoritePages.equals("")) {
                                        book.favoritePages = getCurlView(CurlRtlActivity.this).getCurrentIndex() + "";
                                    } else {
                                        boolean exist = false;
                                        String[] pages = book.favoritePages.split("-");
                                        if (pages.length > 0) {
                                            for (String page : pages) {
                                                if (page.equals(getCurlView(CurlRtlActivity.this).getCurrentIndex() + ""))
                                                    exist = true;

                                            }
                                        }

                                        if (!exist)
                                            book.favoritePages = book.favoritePages + "-" + getCurlView(CurlRtlActivity.this).getCurrentIndex();
                                    }
                                    book.save();
                                } else {
                                    Toast.makeText(CurlRtlActivity.this, "خطا در خواندن دیتابیس این کتاب - درحال دریافت مجدد اطلاعات از سرور", Toast.LENGTH_LONG).show();
                                    getSessionManager(CurlRtlActivity.this).setIsSyncing(true);
                                    startService(new Intent(CurlRtlActivity.this, SyncService.class));
                                }

                                android.os.Handler handler = new android.os.Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        pageFavButton.setVisibility(View.GONE);
                                        tabBar.deselect();
                                    }
                                }, 1500);



                                break;
                            }
                            case 3: {//list of page fav
                                try {
                                    hideViews(false);
                                    // Same flow as the simpleDB favorite-pages tab, reading the
                                    // "-"-joined string from a freshly queried book row.
                                    book = new Select().from(MyBooks.class).where("digitalBookid = ?", digitalBookId).executeSingle();
                                    String[] favPages = book.favoritePages.split("-");
                                    favoritePages = new ArrayList<>();
                                    Collections.addAll(favoritePages, favPages);

                                    if (favoritePages.size() < 1) {
                                        Snackbar.make(tabBar, getString(R.string.empty_favorite), Snackbar.LENGTH_SHORT).show();
                                        tabBar.deselect();
                                    } else {
                                        getFavSlidingTitle(CurlRtlActivity.this).setText(R.string.favorite_pages);
                                        final FavPagesRecyclerAdapter recAdapter = new FavPagesRecyclerAdapter(CurlRtlActivity.this, favoritePages);

                                        ItemClickSupport.addTo(CurlRtlActivity.getFavRecycler(CurlRtlActivity.this)).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                                            @Override
                                            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                                                if (!getFavoritePages(CurlRtlActivity.this).get(position).isEmpty()) {
                                                    try {
                                                        getCurlView(CurlRtlActivity.this).setCurrentIndex(Integer.parseInt(getFavoritePages(CurlRtlActivity.this).get(position)));
                                                    } catch (Exception e) {
                                                        e.printStackTrace();
                                                    }
                                                }
                                                hideViews(true);
                                            }
                                        });

                                        ItemClickSupport.addTo(getFavRecycler(CurlRtlActivity.this)).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                                            @Override
                                            public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View v) {

                                                new MaterialDialog.Builder(CurlRtlActivity.this)
                                                        .content(getString(R.string.delete_fav_q))
                                                        .positiveText(getString(R.string.yes))
                                                        .negativeText(getString(R.string.no))
                                                        .contentGravity(GravityEnum.CENTER)
                                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                            @Override
                                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                                getFavoritePages(CurlRtlActivity.this).remove(position);
                                                                book.favoritePages = TextUtils.join("-", getFavoritePages(CurlRtlActivity.this));
                                                                book.save();

                                                                recAdapter.notifyItemRemoved(position);
                                                                if (getFavoritePages(CurlRtlActivity.this).size() < 1) {
                                                                    getFavSlidingTitle(CurlRtlActivity.this).setText(getString(R.string.empty_favorite));
                                                                    getFavRecycler(CurlRtlActivity.this).setVisibility(View.GONE);
                                                                }


                                                            }
                                                        }).positiveColor(ContextCompat.getColor(CurlRtlActivity.this, R.color.colorPrimaryDark))
                                                        .widgetColor(ContextCompat.getColor(CurlRtlActivity.this, R.color.colorPrimaryDark))
                                                        .show();

                                                return false;
                                            }
                                        });


                                        getFavRecycler(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                        getFavRecycler(CurlRtlActivity.this).setAdapter(recAdapter);
                                        getFavRecycler(CurlRtlActivity.this).setLayoutManager(new GridLayoutManager(CurlRtlActivity.this, 4));

                                        getFavCard(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                        getTouchLayout(CurlRtlActivity.this).setVisibility(View.VISIBLE);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                break;
                            }

                            case 4: {//WhiteBoard
                                hideViews(false);
                                // Same version check as the other drawing tabs before openDrawing.
                                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                                    Toast.makeText(CurlRtlActivity.this, R.string.not_available_on_your_device, Toast.LENGTH_LONG).show();
                                } else {
                                    openDrawing(CurlRtlActivity.this);
                                }
                                break;
                            }

                            case 5: {//settings
                                toggleSettings(CurlRtlActivity.this);
                                break;
                            }
                        }
                    }
                }
            });


        }
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Requests a garbage collection once the activity is destroyed, after rendering has
        // allocated large page bitmaps.
        System.gc();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (!closeOverlays()) {
                if (!bookmarkAnimating) {
                    if ((currentPage == curlView.getCurrentIndex()) || fromSearch) {
                        this.finish();
                    } else {
                        saveProgressAndExit();
                    }

                }
            }
        }
        return true;
    }

    @Override
    public void onNewIntent(Intent intent) {
        // A new intent only refreshes fromSearch and currentPage, which changes what the back key
        // compares against and whether it saves progress.
        fromSearch = intent.getBooleanExtra("isFromSearch", false);
        currentPage = intent.getIntExtra("pageNumber", 0);
        super.onNewIntent(intent);
    }

    @Override
    public void onPause() {
        // Closing the document and setting both pdfium fields to null makes onResume build a new
        // PdfiumCore and reopen the file; curl enabled is written again and paused is raised for
        // the tab handlers and onTrimMemory.
        super.onPause();

        if (curlView != null) {
            curlView.onPause();
        }
        if (pdfiumCore != null && pdfDocument != null) {
            pdfiumCore.closeDocument(pdfDocument);
            pdfiumCore = null;
            pdfDocument = null;
        }
        sessionManager.setCurlEnabled(true);
        paused = true;
    }

    @Override
    public void onRestart() {
        super.onRestart();
        System.gc();
    }

    @Override
    public void onResume() {
        // Rebuilds what onPause released; everything runs in one try, so an exception skips the
        // remaining steps, including resuming the curl view.
        super.onResume();

        try {

            // A new PdfiumCore is made on every resume, even when onCreate's document is still
            // open.
            pdfiumCore = new PdfiumCore(this);
            // a reader already closed for its missing file is not opened again
            if (!pdfFile.exists() && !isFinishing()) {
                // recreate runs onCreate again, where the missing-file dialog is shown.
                recreate();
            }
            // the document opened in onCreate is still open on the first resume
            if (pdfDocument == null && (!book.digitalBookid.isEmpty() && !book.Bookid.isEmpty())) {
                // Reopens the document with the same MD5 password as onCreate and refreshes
                // pageCount, but does not rewrite book.pageCount.
                MD5 md5 = new MD5();
                String pass = md5.md5(book.Bookid + book.digitalBookid);
                ParcelFileDescriptor pfd;
                try {
                    pfd = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
                    pdfDocument = pdfiumCore.newDocument(pfd, pass);
                    pageCount = pdfiumCore.getPageCount(pdfDocument);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            if (curlView != null) {
                curlView.onResume();
            }

            new mLocale().setLocale(getBaseContext());
            // The navigation bar color can be set from API 21 on, so older versions keep the
            // default.
            if (Build.VERSION.SDK_INT >= 21)
                getWindow().setNavigationBarColor(Color.WHITE);

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // store the current page index in the saved bundle (no page view when the book was not found)
        if (curlView != null)
            outState.putInt("currentIndex", curlView.getCurrentIndex());
        // soundEnabled is saved so a recreated activity restores it before configuring the
        // switches.
        outState.putBoolean("soundEnabled", soundEnabled);
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getPointerCount() == 2) {
            if (!curlView.isCurling && pdfView.getVisibility() == View.GONE) {
                curlView.isZooming = true;
                if (simple) {
                    if (simpleDB) {
                        getTabBar(this).setModelIndex(2, true);
                        getTabBar(CurlRtlActivity.this).show();
                    } else {
                        getTabBar(this).setModelIndex(1, true);
                        getTabBar(CurlRtlActivity.this).show();
                    }
                } else {
                    getTabBar(this).setModelIndex(2, true);
                    getTabBar(CurlRtlActivity.this).show();
                }
            }
        }
        return super.onTouchEvent(event);
    }

    @Override
    public void onTrimMemory(int level) {
        if (level < TRIM_MEMORY_UI_HIDDEN) {
            System.gc();
        } else {
            if (!paused) {
                SessionManager sm = new SessionManager(new WeakReference<>(CurlRtlActivity.this));
                sm.setTrimMemoryCount(sm.getTrimMemoryCount() + 1);

                if (sm.getTrimMemoryCount() > 2)
                    sm.setCurlEnabled(false);

                book.readingProgress = pdfView.getCurrentPage();
                book.save();
                recreate();


            } else {
                System.gc();
            }

        }
    }

    @Override
    public void onValueChanged(int oldValue, int newValue) {
        if (navigationNumberText.getVisibility() == View.GONE)
            navigationNumberText.setVisibility(View.VISIBLE);
        navigationNumberText.setText(getString(R.string.got_to_page) + func.FarsiNum(newValue + ""));
        currentPage = newValue;
    }

    /**
     * Supplies the curl view with one bitmap per page index and reports pageCount as the number of
     * pages.
     */
    public class BitmapProviderImpl implements CurlView.BitmapProvider {


        @Override
        public Bitmap getBitmap(int width, int height, int index) {
            try {
                Bitmap myBitmap;
                myBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                myBitmap.eraseColor(Color.WHITE);

                Canvas canvas = new Canvas(myBitmap);
                Rect area = new Rect(7, 7, width - 7, height - 7);

                //check availability of cached image
                File image = new File(getSessionManager(CurlRtlActivity.this).getStoragePath() + "/" + getBookId(CurlRtlActivity.this) + "/" + index + ".png");

                if (image.exists()) {
                    setPageDrawable(CurlRtlActivity.this, new BitmapDrawable(getResources(), BitmapFactory.decodeFile(image.getAbsolutePath())));
                } else {
                    setPageDrawable(CurlRtlActivity.this, new DrawableRenderTask().doInBackground(index));
                }


                // Fit to width first, then to height: area 986x1386 (a 1000x1400 bitmap minus 7 px
                // each side) gives w 980; a 600x800 page gives h = 980*800/600 = 1306, within the
                // 1380 limit, so width-fit is kept. A page too tall would fix h at area.height - 6
                // and scale w down instead.
                int w = area.width() - 6;
                int h = w * getPageDrawable(CurlRtlActivity.this).getIntrinsicHeight() / getPageDrawable(CurlRtlActivity.this).getIntrinsicWidth();
                if (h > (area.height() - 6)) {
                    h = area.height() - 6;
                    w = h * getPageDrawable(CurlRtlActivity.this).getIntrinsicWidth() / getPageDrawable(CurlRtlActivity.this).getIntrinsicHeight();
                }

                // Centers the framed page: left becomes 7 + (986-980)/2 - 3 = 7, right 7+980+6 =
                // 993, top 7 + (1386-1306)/2 - 3 = 44, bottom 44+1306+6 = 1356. The frame is 6 px
                // larger than the page so 3 px remains on each side.
                area.left += ((area.width() - w) / 2 - 3);
                area.right = area.left + w + 3 + 3;
                area.top += ((area.height() - h) / 2 - 3);
                area.bottom = area.top + h + 3 + 3;

                Paint p = new Paint();
                // Opaque light grey fills the whole frame rectangle; the page drawn over its inner
                // part leaves a 3 px grey border.
                p.setColor(0xFFC0C0C0);
                canvas.drawRect(area, p);

                // Shrinking the frame by 3 px on each side gives the page bounds, 980x1306 in the
                // example.
                area.left += 3;
                area.right -= 3;
                area.top += 3;
                area.bottom -= 3;

                getPageDrawable(CurlRtlActivity.this).setBounds(area);
                getPageDrawable(CurlRtlActivity.this).draw(canvas);
                // The shared drawable is cleared right after drawing, so the next page starts from
                // null.
                setPageDrawable(CurlRtlActivity.this, null);
                return myBitmap;
            } catch (Exception e) {
                // Any failure in loading, rendering or sizing shows an error toast, saves reading
                // progress from the PDF view's current page and returns no bitmap.
                e.printStackTrace();
                Toast.makeText(CurlRtlActivity.this, "خطا در رندر تصویر کتاب", Toast.LENGTH_SHORT).show();
                getBook(CurlRtlActivity.this).readingProgress = getPdfView(CurlRtlActivity.this).getCurrentPage();
                getBook(CurlRtlActivity.this).save();
                return null;
            }
        }

        @Override
        public int getBitmapCount() {
            return getPageCount(CurlRtlActivity.this);
        }
    }

    /**
     * Chooses the curl view's page mode from its new size, with small 1% margins only in the
     * two-page mode.
     */
    public class ViewModeObserver implements CurlView.SizeChangedObserver {

        @Override
        public void onSizeChanged(int w, int h) {
            // 2: two pages side by side in landscape, 1: single page
            if (w > h) {
                getCurlView(CurlRtlActivity.this).setViewMode(2);
                getCurlView(CurlRtlActivity.this).setMargins(.01f, .01f, .01f, .01f);
            } else {
                getCurlView(CurlRtlActivity.this).setViewMode(1);
                getCurlView(CurlRtlActivity.this).setMargins(.0f, .0f, .0f, .0f);
            }
        }
    }

    /**
     * Renders one PDF page to a drawable. getBitmap calls doInBackground directly, so rendering
     * happens on the caller's thread and the task's background machinery is not used.
     */
    public class DrawableRenderTask extends AsyncTask<Integer, Integer, Drawable> {

        @Override
        public Drawable doInBackground(Integer... params) {
            try {
                int page = params[0];
                getPdfiumCore(CurlRtlActivity.this).openPage(getPdfDocument(CurlRtlActivity.this), page);
                int width = getPdfiumCore(CurlRtlActivity.this).getPageWidthPoint(getPdfDocument(CurlRtlActivity.this), params[0]) * getSessionManager(CurlRtlActivity.this).getRenderQuality();
                int height = getPdfiumCore(CurlRtlActivity.this).getPageHeightPoint(getPdfDocument(CurlRtlActivity.this), params[0]) * getSessionManager(CurlRtlActivity.this).getRenderQuality();

                Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
                getPdfiumCore(CurlRtlActivity.this).renderPageBitmap(getPdfDocument(CurlRtlActivity.this), b, params[0], 0, 0, width, height);


                setPageDrawable(CurlRtlActivity.this, new BitmapDrawable(getResources(), b));

                return getPageDrawable(CurlRtlActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
                return getPageDrawable(CurlRtlActivity.this);
            }
        }


    }

    /**
     * Same page rendering as DrawableRenderTask but keeps the raw bitmap in pageBitmap for
     * openDrawing to save; doInBackground is also called directly here.
     */
    public class BitmapRenderTask extends AsyncTask<Integer, Integer, Bitmap> {

        @Override
        public Bitmap doInBackground(Integer... params) {
            try {
                int page = params[0];
                getPdfiumCore(CurlRtlActivity.this).openPage(getPdfDocument(CurlRtlActivity.this), page);
                int width = getPdfiumCore(CurlRtlActivity.this).getPageWidthPoint(getPdfDocument(CurlRtlActivity.this), params[0]) * getSessionManager(CurlRtlActivity.this).getRenderQuality();
                int height = getPdfiumCore(CurlRtlActivity.this).getPageHeightPoint(getPdfDocument(CurlRtlActivity.this), params[0]) * getSessionManager(CurlRtlActivity.this).getRenderQuality();
                setPageBitmap(CurlRtlActivity.this, Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
                getPdfiumCore(CurlRtlActivity.this).renderPageBitmap(getPdfDocument(CurlRtlActivity.this), getPageBitmap(CurlRtlActivity.this), params[0], 0, 0, width, height);

                return getPageBitmap(CurlRtlActivity.this);
            } catch (Exception e) {
                e.printStackTrace();
                return getPageBitmap(CurlRtlActivity.this);
            }
        }


    }

    /**
     * Closes at most one overlay per call, checked in order settings, page entries, favorites,
     * number picker, zoomed PDF view, and returns true when one was closed, so each back press
     * peels off one layer. The touch catcher is hidden in every case, and an exception yields
     * false.
     */
    public final boolean closeOverlays() {
        try {
            touchLayout.setVisibility(View.GONE);
            if (settingsCard.getVisibility() == View.VISIBLE) {
                hideSettings();
                return true;
            }
            if (indexCard.getVisibility() == View.VISIBLE) {
                indexCard.setVisibility(View.GONE);
                tabBar.deselect();
                return true;
            }
            if (favCard.getVisibility() == View.VISIBLE) {
                favCard.setVisibility(View.GONE);
                tabBar.deselect();
                return true;
            }
            if (numberPicker.getVisibility() == View.VISIBLE) {
                numberPicker.setVisibility(View.GONE);
                navigationNumberText.setVisibility(View.GONE);
                tabBar.deselect();
                return true;
            }
            // Closing the zoom view also releases the PDF view, detaches its zoom listener and
            // clears the curl view's zooming flag so curling works again.
            if (pdfView.getVisibility() == View.VISIBLE) {
                pdfView.setVisibility(View.GONE);
                pdfView.recycle();
                pdfView.setOnPdfZoomChangeListener(null);
                curlView.isZooming = false;
                tabBar.deselect();
                return true;
            }
            if (settingsCard.getVisibility() == View.VISIBLE) {
                settingsCard.setVisibility(View.GONE);
                tabBar.deselect();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Hides every overlay and releases the zoom view in one step. fromTouch true also deselects
     * the tab; callers opening a new overlay pass false so their own tab stays selected.
     */
    public final void hideViews(boolean fromTouch) {
        try {
            touchLayout.setVisibility(View.GONE);
            if (fromTouch) {
                tabBar.deselect();
            }
            indexCard.setVisibility(View.GONE);
            favCard.setVisibility(View.GONE);
            numberPicker.setVisibility(View.GONE);
            settingsCard.setVisibility(View.GONE);
            pdfView.setVisibility(View.GONE);
            pdfView.recycle();
            pdfView.setOnPdfZoomChangeListener(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Deselects the tab immediately and slides the settings card out; the card and the other
     * overlays are hidden only when the animation ends. Each call installs a new listener on the
     * shared slide-out animation, replacing the previous one.
     */
    public final void hideSettings() {
        if (!settingsAnimating) {
            tabBar.deselect();
            slideOutAnimation.setAnimationListener(new Animation.AnimationListener() {

                @Override
                public void onAnimationStart(Animation animation) {
                    setSettingsAnimating(CurlRtlActivity.this, true);
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    setSettingsAnimating(CurlRtlActivity.this, false);
                    hideViews(true);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            settingsCard.startAnimation(slideOutAnimation);
        }
    }

    /**
     * Makes sure a full-size image of the current curl index exists as <index>original.png in the
     * book folder, rendering and writing it when absent, then opens DrawActivity with that index,
     * the book id and the simple flag, and finishes this activity.
     */
    public final void openDrawing() {
        try {
            int currentPage = curlView.getCurrentIndex();

            File f = new File(sessionManager.getStoragePath() + "/" + digitalBookId, currentPage + "original.png");
            if (!f.exists()) {
                Bitmap b = new CurlRtlActivity.BitmapRenderTask().doInBackground(currentPage);

                FileOutputStream out = null;

                try {
                    out = new FileOutputStream(f.getAbsolutePath());
                    // PNG is lossless, so the quality argument 100 has no effect on the output.
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if (out != null)
                            out.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            Intent intent = new Intent(CurlRtlActivity.this, DrawActivity.class);
            intent.putExtra("fileName", currentPage);
            intent.putExtra("digitalBookid", digitalBookId);
            intent.putExtra("simple", simple);
            startActivity(intent);
            finish();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Toggles the zoomed PDF view. When visible it is hidden and zooming cleared; when gone it
     * loads the visible page or pages into the PDF view with the book password and zooms to 2x
     * around the center. Any other visibility only deselects the tab.
     */
    public final void toggleZoom() {
        try {
            if (pdfView.getVisibility() == View.VISIBLE) {
                hideViews(true);
                curlView.isZooming = false;
            } else if (pdfView.getVisibility() == View.GONE) {
                hideViews(false);
                curlView.isZooming = true;

                pdfView.setBackgroundColor(Color.WHITE);
                int[] pages;
                // In landscape the current index and the one before it are loaded, so index 10
                // loads {10, 9}; at index pageCount only the previous page is real, giving
                // {pageCount - 1, -1}. Portrait loads just the current index.
                if (getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
                    pages = new int[2];
                    if (curlView.getCurrentIndex() == pageCount) {
                        pages[0] = curlView.getCurrentIndex() - 1;
                        pages[1] = -1;
                    } else {
                        pages[0] = curlView.getCurrentIndex();
                        pages[1] = curlView.getCurrentIndex() - 1;
                    }


                } else {
                    pages = new int[1];
                    pages[0] = curlView.getCurrentIndex();

                }
                if (pdfFile.exists()) {
                    MD5 md5 = new MD5();
                    String pass = md5.md5(book.Bookid + book.digitalBookid);

                    pdfView.fromFile(pdfFile)
                            .enableAntialiasing(true)
                            .enableSwipe(true)
                            .enableDoubletap(true)
                            .spacing(0)
                            .password(pass)
                            .swipeHorizontal(true)
                            .pages(pages)
                            .load();

                    pdfView.setVisibility(View.VISIBLE);

                    // The zoom is posted so it runs after the view is laid out and its width and
                    // height are known.
                    pdfView.post(new Runnable() {
                        @Override
                        public void run() {
                            getPdfView(CurlRtlActivity.this).zoomWithAnimation(getPdfView(CurlRtlActivity.this).getWidth() / 2, getPdfView(CurlRtlActivity.this).getHeight() / 2, 2f);

                        }
                    });

                    // The zoom listener is attached 400 ms later, after the 2x zoom has started;
                    // from then on a return to zoom 1 closes the view and clears zooming.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            getPdfView(CurlRtlActivity.this).setOnPdfZoomChangeListener(new OnPdfZoomChangeListener() {
                                @Override
                                public void onZoomChanged(float zoom) {
                                    if (zoom == 1) {
                                        hideViews(true);
                                        getCurlView(CurlRtlActivity.this).isZooming = false;
                                    }
                                }
                            });
                        }
                    }, 400);


                }
            } else {
                tabBar.deselect();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public final void toggleSettings() {
        // Opening settings shows the touch catcher first, so a tap outside the card slides it back
        // out.
        if (settingsCard.getVisibility() == View.VISIBLE) {
            hideSettings();
        } else {
            touchLayout.setVisibility(View.VISIBLE);
            settingsCard.startAnimation(slideInAnimation);
            settingsCard.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the bookmark animation and, when it ends, saves the curl view's current index as
     * reading progress and finishes; bookmarkAnimating is set at animation start so the back key
     * ignores further presses.
     */
    public final void saveProgressAndExit() {
        Animation bookmarkAnim = AnimationUtils.loadAnimation(this.getApplicationContext(), R.anim.bookmark_slide);
        bookmarkAnim.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                setBookmarkAnimating(CurlRtlActivity.this, true);
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                getBook(CurlRtlActivity.this).readingProgress = getCurlView(CurlRtlActivity.this).getCurrentIndex();
                getBook(CurlRtlActivity.this).save();
                CurlRtlActivity.this.finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {

            }
        });
        bookmarkImage.startAnimation(bookmarkAnim);
        bookmarkImage.setVisibility(View.VISIBLE);

    }

    /**
     * Static accessors below take the activity explicitly; the listeners and inner classes above
     * call them with CurlRtlActivity.this to read and write fields. Each setter returns the value
     * it stored.
     */
    public static List<contentRow> getPageContents(CurlRtlActivity c) {
        return c.pageContents;
    }

    public static SessionManager getSessionManager(CurlRtlActivity c) {
        return c.sessionManager;
    }

    public static ActualNumberPicker getNumberPicker(CurlRtlActivity c) {
        return c.numberPicker;
    }

    public static Drawable getPageDrawable(CurlRtlActivity curlActivity) {
        return curlActivity.pageDrawable;
    }

    /**
     * Writes the shared page slot used by getBitmap and DrawableRenderTask; null clears it between
     * pages.
     */
    public static Drawable setPageDrawable(CurlRtlActivity curlActivity, Drawable pageDrawable) {
        curlActivity.pageDrawable = pageDrawable;
        return curlActivity.pageDrawable;
    }

    public static Bitmap setPageBitmap(CurlRtlActivity curlActivity, Bitmap pageBitmap) {
        curlActivity.pageBitmap = pageBitmap;
        return pageBitmap;
    }

    public static Bitmap getPageBitmap(CurlRtlActivity curlActivity) {
        return curlActivity.pageBitmap;
    }

    public static PdfiumCore getPdfiumCore(CurlRtlActivity curlActivity) {
        return curlActivity.pdfiumCore;
    }

    public static PdfDocument getPdfDocument(CurlRtlActivity curlActivity) {
        return curlActivity.pdfDocument;
    }

    public static List<contentRow> getFavoriteContents(CurlRtlActivity c) {
        return c.favoriteContents;
    }

    public static MyBooks getBook(CurlRtlActivity c) {
        return c.book;
    }

    public static DatabaseAdapter getDatabase(CurlRtlActivity c) {
        return c.database;
    }

    public static TextView getFavSlidingTitle(CurlRtlActivity c) {
        return c.favSlidingTitle;
    }

    public static CurlView getCurlView(CurlRtlActivity c) {
        return c.curlView;
    }

    public static RecyclerView getFavRecycler(CurlRtlActivity c) {
        return c.favRecycler;
    }

    public static CardView getFavCard(CurlRtlActivity c) {
        return c.favCard;
    }

    public static RelativeLayout getTouchLayout(CurlRtlActivity c) {
        return c.touchLayout;
    }

    public static CardView getIndexCard(CurlRtlActivity c) {
        return c.indexCard;
    }

    public static RecyclerView getIndexRecycler(CurlRtlActivity c) {
        return c.indexRecycler;
    }

    public static TextView getSlidingTitle(CurlRtlActivity c) {
        return c.slidingTitle;
    }

    public static TextView getNavigationText(CurlRtlActivity c) {
        return c.navigationNumberText;
    }

    public static String getBookId(CurlRtlActivity c) {
        return c.digitalBookId;
    }

    public static NavigationTabBar getTabBar(CurlRtlActivity c) {
        return c.tabBar;
    }

    public static List<contentRow> setFavoriteContents(CurlRtlActivity c, List<contentRow> contentRows) {
        c.favoriteContents = contentRows;
        return c.favoriteContents;
    }

    public static List<contentRow> setPageContents(CurlRtlActivity c, List<contentRow> contentRows) {
        c.pageContents = contentRows;
        return c.pageContents;
    }

    public static MyBooks setBook(CurlRtlActivity c, MyBooks myBooks) {
        c.book = myBooks;
        return c.book;
    }

    public static boolean setSoundEnabled(CurlRtlActivity c, boolean b) {
        c.soundEnabled = b;
        return c.soundEnabled;
    }

    public static boolean isSoundEnabled(CurlRtlActivity c) {
        return c.soundEnabled;
    }

    /**
     * Used by the tab handlers to clear the pause flag after swallowing the first selection
     * following a pause.
     */
    public static boolean setPaused(CurlRtlActivity c, boolean b) {
        c.paused = b;
        return c.paused;
    }

    public static boolean isPaused(CurlRtlActivity c) {
        return c.paused;
    }

    public static List<String> setFavoritePages(CurlRtlActivity c, List<String> strings) {
        c.favoritePages = strings;
        return c.favoritePages;
    }

    public static List<String> getFavoritePages(CurlRtlActivity c) {
        return c.favoritePages;
    }

    /**
     * Called from the bookmark animation's start callback so the back key stops acting while the
     * exit animation runs.
     */
    public static boolean setBookmarkAnimating(CurlRtlActivity c, boolean b) {
        c.bookmarkAnimating = b;
        return c.bookmarkAnimating;
    }

    public static boolean isSimple(CurlRtlActivity c) {
        return c.simple;
    }

    public static boolean isSimpleDB(CurlRtlActivity c) {
        return c.simpleDB;
    }

    public static int getCurrentPage(CurlRtlActivity c) {
        return c.currentPage;
    }

    /**
     * Called from the slide-out animation's callbacks; hideSettings skips new slide-outs while
     * this is true.
     */
    public static boolean setSettingsAnimating(CurlRtlActivity c, boolean b) {
        c.settingsAnimating = b;
        return c.settingsAnimating;
    }

    /**
     * Delegates to the instance method, which may finish this activity after starting the drawing
     * screen.
     */
    public static void openDrawing(CurlRtlActivity c) {
        c.openDrawing();
    }

    public static void toggleSettings(CurlRtlActivity c) {
        c.toggleSettings();
    }

    public static CardView getSettingsCard(CurlRtlActivity c) {
        return c.settingsCard;
    }

    public static void hideSettings(CurlRtlActivity c) {
        c.hideSettings();
    }

    public static int getPageCount(CurlRtlActivity c) {
        return c.pageCount;
    }

    public static PDFView getPdfView(CurlRtlActivity c) {
        return c.pdfView;
    }

    public static ShineButton getPageFavButton(CurlRtlActivity c) {
        return c.pageFavButton;
    }
    /**
     * Delegates to toggleZoom, which the zoom tabs in every mode call.
     */
    public static void toggleZoomView(CurlRtlActivity c) {
        c.toggleZoom();
    }
    /**
     * Delegates to the instance hideViews with the same fromTouch meaning: true also deselects the
     * tab.
     */
    public static void hideViews(CurlRtlActivity c,boolean fromTouch) {
        c.hideViews(fromTouch);
    }

}
