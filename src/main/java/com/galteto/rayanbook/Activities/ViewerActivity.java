/*
 * Displays a downloaded, password-protected PDF book and connects a bottom navigation bar to
 * search, favorites, a per-page content index, a drawing screen and a page-curl reader. onCreate
 * reads the intent extras and builds one of three tab layouts from the simple and simpleDB flags.
 * It then looks up the MyBooks record and schedules the PDF load and the jump to the start page on
 * delayed handlers. The index and favorite panels share a touch-consuming overlay, and
 * hideOverlays and closeOverlayPanels are the two ways they are hidden. Reading progress, favorite
 * pages and the curl switch are written through MyBooks and SessionManager, and leaving for the
 * drawing or curl screen finishes this activity.
 */
package com.galteto.rayanbook.Activities;

import android.animation.Animator;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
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
import com.afollestad.materialdialogs.Theme;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.contentRow;
import com.galteto.rayanbook.adapter.DatabaseAdapter;
import com.galteto.rayanbook.adapter.FavPagesRecyclerAdapter;
import com.galteto.rayanbook.helper.MyScrollHandle;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.TouchImageView;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.MD5;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;
import com.galteto.rayanbook.index.FavListAdapter;
import com.galteto.rayanbook.index.IndexAdapter;
import com.galteto.rayanbook.index.index;
import com.sackcentury.shinebuttonlib.ShineButton;

import devlight.io.library.ntb.NavigationTabBar;

import io.codetail.animation.ViewAnimationUtils;
import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Shows a downloaded book with PDFView. A navigation tab bar gives access to search, favorites,
 * the page index, the drawing screen and the curl view.
 */
public class ViewerActivity extends AppCompatActivity implements ComponentCallbacks2 {

    /**
     * indexCard is the included layout of the index panel, slidingTitle its title and indexRecycler its list.
     * favCard is the included layout of the favorite panel, favSlidingTitle its title and favRecycler its list,
     * which shows either favorite contents or favorite pages.
     * animating tells whether the bookmark close animation is running.
     * contentRows holds the content rows read from the book database, favoriteRows the favorite ones.
     * digitalBookId is the id of the opened book.
     * touchConsumerLayout consumes touches and closes the index and favorite panels.
     * pageFavButton is the shine button shown when a page is added to the favorites.
     * bookmarkImage is animated when the book is closed on another page than the one it was opened on.
     * tabBar is the navigation bar of the viewer.
     * simple selects the page favorite UI instead of the content favorite UI.
     * myBook is the MyBooks record of the opened book.
     * searchActive is set in onPause and consumes the next search or favorite tab selection.
     * fromSearch tells whether the viewer was opened from the search screen.
     * pageNumber is the page to jump to when opening.
     * pageCount is the number of pages of the PDF.
     * favoritePageList holds the favorite pages in the simple UI.
     * simpleDb adds the search tab to the simple UI.
     */
    private CardView indexCard, favCard;
    private RecyclerView indexRecycler, favRecycler;
    private TextView slidingTitle, favSlidingTitle;
    private boolean animating = false;
    private boolean searchActive = false;
    private List<contentRow> contentRows, favoriteRows;
    /**
     * Created in onCreate from a weak reference to this activity; onTrimMemory builds a separate
     * instance for the trim counter but still writes the curl switch through this one.
     */
    private SessionManager sessionManager;
    /**
     * Only created when simple is false, so every handler that uses it is attached in the
     * content-mode tab listener; each use is wrapped in its own open and close pair.
     */
    private DatabaseAdapter databaseAdapter;
    /**
     * Assigned only after the MyBooks lookup succeeds; the tab listeners, onPause, onKeyDown and
     * onTrimMemory all read its current page.
     */
    private PDFView pdfView;
    private String digitalBookId;
    private RelativeLayout touchConsumerLayout;
    private ShineButton pageFavButton;
    private ImageView bookmarkImage;
    private NavigationTabBar tabBar;
    private boolean simple;
    private MyBooks myBook;
    /**
     * Starts as the requested page from the intent, then onPause and onNewIntent overwrite it, so
     * the back key compares the page on screen with the page at the last pause or new intent.
     */
    private int pageNumber;
    private boolean fromSearch;
    private int pageCount;
    private List<String> favoritePageList;
    private boolean simpleDb;

    /**
     * Wraps the base context with ViewPump.
     *
     * @param newBase is the context needed to run the wrap process.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    /**
     * Reads the intent extras, sets up the index and favorite panels and the navigation bar, whose tabs depend on
     * the simple and simpleDB flags, then loads the password protected PDF and jumps to the requested page or the
     * saved reading progress. The edit fab shows or reverts the drawing saved for the current page.
     *
     * @param savedInstanceState the saved state of this activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(new WeakReference<>(ViewerActivity.this));
        new mLocale().setLocale(this.getBaseContext());
        // FLAG_SECURE keeps the window content out of screenshots and off non-secure displays; it
        // is applied only from API 11 on.
        if (android.os.Build.VERSION.SDK_INT >= 11) {
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE,
                    WindowManager.LayoutParams.FLAG_SECURE);
        }
        setContentView(R.layout.activity_viewer);

        // These are the same keys this activity passes to CurlRtlActivity; missing extras fall
        // back to null, false, false, 0 and false.
        digitalBookId = getIntent().getStringExtra("digitalBookid");
        simple = getIntent().getBooleanExtra("simple", false);
        simpleDb = getIntent().getBooleanExtra("simpleDB", false);
        pageNumber = getIntent().getIntExtra("pageNumber", 0);
        fromSearch = getIntent().getBooleanExtra("isFromSearch", false);
        indexCard = findViewById(R.id.indexCardView);
        favCard = findViewById(R.id.favCardView);
        indexRecycler = findViewById(R.id.indexRecycler);
        favRecycler = findViewById(R.id.favRecycler);
        slidingTitle = findViewById(R.id.slidingTitle);
        favSlidingTitle = findViewById(R.id.favslidingTitle);
        touchConsumerLayout = findViewById(R.id.touchConsumerLayout);
        pageFavButton = findViewById(R.id.pageFavShine);
        pageFavButton.init(ViewerActivity.this);
        bookmarkImage = findViewById(R.id.bookmark);

        // The curl switch is turned off on every open; only the curl tabs turn it back on, right
        // before starting CurlRtlActivity.
        sessionManager.setCurlEnabled(false);

        if (!simple) {
            // In content mode the full content list is read once up front; the index tab later
            // replaces contentRows with the rows of the current page only.
            databaseAdapter = new DatabaseAdapter(new WeakReference<>(ViewerActivity.this), digitalBookId);
            databaseAdapter.open();
            contentRows = databaseAdapter.getAllContent();
            databaseAdapter.close();
        }



        // A tap on the overlay shown together with either panel hides both panels and deselects
        // the tab.
        touchConsumerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                hideOverlays(true);
            }
        });

        tabBar = findViewById(R.id.ntb_horizontal);
        // Both tab lists are always built, but only one is set on the bar: models for the simple
        // mode, models2 otherwise.
        ArrayList<NavigationTabBar.Model> models = new ArrayList<>();
        ArrayList<NavigationTabBar.Model> models2 = new ArrayList<>();

        // With simpleDB the search tab is prepended, which shifts every simple-mode tab index by
        // one, so the simple listener has a separate switch for each layout. Without it the simple
        // layout has four tabs: favorite page, favorite page list, drawing and curl, at indexes 0
        // to 3.
        if (simpleDb)
            models.add(
                    new NavigationTabBar.Model.Builder(
                            VectorDrawableCompat.create(getResources(), R.drawable.ic_search_vector, null),
                            0)
                            .build());
        models.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_book_plus, null),
                        0)
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_book_vector, null),
                        0)
                        .build()
        );

        models.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_create_black_24px, null),
                        0)
                        .build()
        );
        models.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_import_contacts_black_24px, null),
                        0)
                        .build()
        );


        // models2 always has five tabs, matching cases 0 to 4 of the content-mode listener:
        // search, favorites, page index, drawing and curl.
        models2.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_search_vector, null),
                        0)
                        .build());
        models2.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_star_rate, null),
                        0)
                        .build()
        );
        models2.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_view_list_vector, null),
                        0)
                        .build()
        );

        models2.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_create_black_24px, null),
                        0)
                        .build()
        );
        models2.add(
                new NavigationTabBar.Model.Builder(
                        VectorDrawableCompat.create(getResources(), R.drawable.ic_import_contacts_black_24px, null),
                        0)
                        .build()
        );

        if (!simple) {
            tabBar.setModels(models2);
            tabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
                // Nothing happens when the tab animation starts; all work is done in
                // onEndTabSelected.
                @Override
                public void onStartTabSelected(NavigationTabBar.Model model, final int index) {
                }

                @Override
                public void onEndTabSelected(NavigationTabBar.Model model, int index) {
                    switch (index) {
                        /** Searching term */
                        case 0:
                            // searchActive is true after any pause, so the first tap here after
                            // returning only clears it and deselects, and a second tap opens the
                            // search.
                            if (searchActive) {
                                searchActive = false;
                                tabBar.deselect();

                            } else {
                                hideOverlays(true);
                                tabBar.deselect();
                                sessionManager.setCurlEnabled(false);
                                // myBook.title comes from the lookup further down in onCreate;
                                // this handler only runs on a tap, after onCreate has returned.
                                startActivity(new Intent(ViewerActivity.this, BooksSearchActivity.class)
                                        .putExtra("digitalBookid", digitalBookId).putExtra("title", myBook.title));
                            }
                            break;
                        /** Favorites list */
                        case 1:
                            hideOverlays(false);
                            // Favorites are re-read from the book database on each tap, so stars
                            // toggled in the index panel show up the next time this list opens.
                            databaseAdapter.open();
                            favoriteRows = databaseAdapter.getAllFavorite();
                            databaseAdapter.close();
                            List<index> results = new ArrayList<>();
                            for (int i = 0; i < favoriteRows.size(); i++) {
                                final index indexItem;
                                String bandId = favoriteRows.get(i).getBandId();
                                // A band id such as 0-12 loses its 0- prefix and becomes 12 before
                                // it is passed through func.FarsiNumAndReverse; the converted id,
                                // a space and the title form the label of the item.
                                if (bandId.startsWith("0-"))
                                    bandId = bandId.substring(2);
                                indexItem = new index(favoriteRows.get(i).getId(), func.FarsiNumAndReverse(bandId) + " " + favoriteRows.get(i).getTitle(), favoriteRows.get(i).getFavorite(), favoriteRows.get(i).getPageNo(), favoriteRows.get(i).getFileName());
                                results.add(indexItem);
                            }
                            // With no favorite rows only a snackbar is shown and the tab is
                            // deselected, so no empty panel opens.
                            if (results.size() < 1) {
                                Snackbar.make(tabBar, R.string.empty_favorite, Snackbar.LENGTH_SHORT).show();
                                tabBar.deselect();
                            } else {
                                favSlidingTitle.setText(R.string.favorites);
                                final FavListAdapter favAdapter = new FavListAdapter(ViewerActivity.this, results);
                                favAdapter.setOnItemClickListener(new FavListAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View itemView, int position) {
                                        // The listener captures results, so the position indexes
                                        // the list built for this tap; the file name value of the
                                        // item is what jumpTo receives as the target.
                                        pdfView.jumpTo(results.get(position).getFileName(), true);
                                        hideOverlays(true);
                                    }
                                });

                                favAdapter.setOnLongItemClickListener(new FavListAdapter.OnLongItemClickListener() {
                                    @Override
                                    public void onLongItemClick(View itemView, final int position) {
                                        new MaterialDialog.Builder(ViewerActivity.this)
                                                .content(R.string.delete_fav_q)
                                                .positiveText(R.string.yes)
                                                .negativeText(R.string.no)
                                                .contentGravity(GravityEnum.CENTER)
                                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                    @Override
                                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                        // The database flag is reset to 0 first, then the
                                                        // item is removed from results and the adapter is
                                                        // told about that position so the row disappears
                                                        // without reloading.
                                                        databaseAdapter.open();
                                                        databaseAdapter.updateFavorite(results.get(position).getId(), 0);
                                                        results.remove(position);
                                                        databaseAdapter.close();
                                                        favAdapter.notifyItemRemoved(position);
                                                        // When the last favorite is deleted the title
                                                        // switches to the empty message and the list is
                                                        // hidden, while the card itself stays open until the
                                                        // overlay or the back key closes it.
                                                        if (results.size() < 1) {
                                                            favSlidingTitle.setText(R.string.empty_favorite);
                                                            favRecycler.setVisibility(View.GONE);
                                                        }

                                                    }
                                                }).positiveColor(ContextCompat.getColor(ViewerActivity.this, R.color.colorPrimaryDark)).widgetColor(ContextCompat.getColor(ViewerActivity.this, R.color.colorPrimaryDark)).show();
                                    }
                                });
                                favRecycler.setVisibility(View.VISIBLE);
                                favRecycler.setAdapter(favAdapter);
                                favRecycler.setLayoutManager(new LinearLayoutManager(ViewerActivity.this));
                                favCard.setVisibility(View.VISIBLE);
                                touchConsumerLayout.setVisibility(View.VISIBLE);
                            }

                            break;

                        /** Showing index */
                        case 2:
                            hideOverlays(false);
                            databaseAdapter.open();
                            // Only the rows for the page on screen are loaded, overwriting the
                            // contentRows that onCreate filled with the whole book.
                            contentRows = databaseAdapter.getAllContentForPage(pdfView.getCurrentPage());
                            databaseAdapter.close();
                            List<index> pageResults = new ArrayList<>();
                            if (contentRows.size() > 0) {
                                for (int i = 0; i < contentRows.size(); i++) {
                                    final index indexitem;
                                    String bandId = contentRows.get(i).getBandId();
                                    if (bandId.startsWith("0-"))
                                        bandId = bandId.substring(2);
                                    indexitem = new index(contentRows.get(i).getId(), func.FarsiNumAndReverse(bandId) + " " + contentRows.get(i).getTitle(), contentRows.get(i).getFavorite(), contentRows.get(i).getPageNo(), contentRows.get(i).getFileName());
                                    pageResults.add(indexitem);
                                }
                            }
                            if (pageResults.size() < 1) {
                                Snackbar.make(tabBar, R.string.no_content, Snackbar.LENGTH_SHORT).show();
                                tabBar.deselect();
                            } else {
                                slidingTitle.setText(R.string.page_content);
                                IndexAdapter indexAdapter = new IndexAdapter(ViewerActivity.this, pageResults);
                                indexAdapter.setOnItemClickListener(new IndexAdapter.OnItemClickListener() {
                                    @Override
                                    public void onItemClick(View itemView, int position) {
                                        // Each tap flips the favorite flag between 1 and 0 in the
                                        // database and mirrors it on the star button of that row,
                                        // so the favorites tab shows the change on its next
                                        // opening.
                                        ShineButton btn = itemView.findViewById(R.id.favStarImageBtn);
                                        databaseAdapter.open();
                                        if (btn.isChecked()) {
                                            databaseAdapter.updateFavorite(pageResults.get(position).getId(), 0);
                                            btn.setChecked(false);
                                        } else if (!btn.isChecked()) {
                                            databaseAdapter.updateFavorite(pageResults.get(position).getId(), 1);
                                            btn.setChecked(true, true);
                                        }
                                        databaseAdapter.close();
                                    }
                                });
                                indexRecycler.setVisibility(View.VISIBLE);
                                indexRecycler.setAdapter(indexAdapter);
                                indexRecycler.setLayoutManager(new LinearLayoutManager(ViewerActivity.this));
                                indexCard.setVisibility(View.VISIBLE);
                                touchConsumerLayout.setVisibility(View.VISIBLE);
                            }

                            break;
                        /** Drawing */
                        case 3:
                            hideOverlays(false);
                            // Devices below Jelly Bean only get a toast; the drawing screen is not
                            // opened there.
                            if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                Toast.makeText(ViewerActivity.this, R.string.not_available_on_your_device, Toast.LENGTH_LONG).show();
                            } else {
                                openDrawing();
                            }
                            break;

                        /** Curl RTL mode */
                        case 4:
                            // Curl is enabled before the switch and the current page is handed
                            // over, then this viewer is finished rather than kept in the back
                            // stack.
                            sessionManager.setCurlEnabled(true);
                            startActivity(new Intent(ViewerActivity.this, CurlRtlActivity.class).
                                    putExtra("digitalBookid", digitalBookId).
                                    putExtra("simple", simple).
                                    putExtra("simpleDB", simpleDb).
                                    putExtra("pageNumber", pdfView.getCurrentPage()));
                            finish();
                            break;
                        default:
                            break;
                    }
                }
            });
        } else if (simple) {
            tabBar.setModels(models);
            tabBar.setOnTabBarSelectedIndexListener(new NavigationTabBar.OnTabBarSelectedIndexListener() {
                @Override
                public void onStartTabSelected(NavigationTabBar.Model model, final int index) {
                }

                @Override
                public void onEndTabSelected(NavigationTabBar.Model model, int index) {
                    // The layout was fixed when models was built, so simpleDb picks the index
                    // mapping: without it tabs run 0 to 3 from favorite page to curl, with it
                    // search is 0 and the others shift to 1 to 4.
                    if (!simpleDb) {

                        switch (index) {

                            /** Fav Page */
                            case 0:
                                // As with search, the first tap after a pause only clears
                                // searchActive; in this layout that makes the favorite-page tab
                                // the one that is skipped once.
                                if (searchActive) {
                                    searchActive = false;
                                    tabBar.deselect();
                                } else {
                                    hideOverlays(false);
                                    // The shine button is shown and animated as feedback, then
                                    // hidden together with the tab deselection 1500 ms later by
                                    // the handler below.
                                    pageFavButton.setVisibility(View.VISIBLE);
                                    pageFavButton.setChecked(true, true);
                                    // The record is re-read so the page list that is appended to
                                    // is the saved one, not the copy held since onCreate.
                                    myBook = new Select().from(MyBooks.class).where("digitalBookid = ?", digitalBookId).executeSingle();
                                    // favoritePages is a dash-separated list of page indexes. With
                                    // 3-17 and page 5 on screen it becomes 3-17-5; with an empty
                                    // string it becomes just 5; a page already in the list leaves
                                    // it unchanged, so no page is stored twice.
                                    if (!Arrays.asList(myBook.favoritePages.split("-")).contains("" + pdfView.getCurrentPage())) {
                                        if (myBook.favoritePages.equals(""))
                                            myBook.favoritePages = pdfView.getCurrentPage() + "";
                                        else
                                            myBook.favoritePages += "-" + pdfView.getCurrentPage();
                                    }
                                    // save runs in every case, even when the page was already
                                    // listed and nothing changed.
                                    myBook.save();
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            pageFavButton.setVisibility(View.GONE);
                                            tabBar.deselect();
                                        }
                                    }, 1500);
                                }
                                break;

                            /** Favorite pages list */
                            case 1:
                                hideOverlays(false);
                                // The list is rebuilt from the saved string on each tap; for
                                // example 3-17-5 gives three entries, shown in the four-column
                                // grid set below.
                                myBook = new Select().from(MyBooks.class).where("digitalBookid = ?", digitalBookId).executeSingle();
                                String[] pages = myBook.favoritePages.split("-");
                                favoritePageList = new ArrayList<>();
                                Collections.addAll(favoritePageList, pages);
                                if (favoritePageList.size() < 1) {
                                    Snackbar.make(tabBar, R.string.empty_favorite, Snackbar.LENGTH_SHORT).show();
                                    tabBar.deselect();
                                } else {
                                    favSlidingTitle.setText(R.string.favorite_pages);
                                    final FavPagesRecyclerAdapter favAdapter = new FavPagesRecyclerAdapter(ViewerActivity.this, favoritePageList);
                                    ItemClickSupport.addTo(favRecycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                                        @Override
                                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                                            // Entries can be empty, since splitting an empty
                                            // favoritePages yields one empty string; those are not
                                            // parsed, and a value that fails to parse is only
                                            // logged before the panels close.
                                            if (!favoritePageList.get(position).isEmpty()) {
                                                try {
                                                    // Stored entries are page indexes as written by the
                                                    // favorite-page tab, so the parsed number goes
                                                    // straight to jumpTo.
                                                    pdfView.jumpTo(Integer.parseInt(favoritePageList.get(position)), true);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            hideOverlays(true);
                                        }
                                    });

                                    ItemClickSupport.addTo(favRecycler).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                                        @Override
                                        public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View v) {
                                            new MaterialDialog.Builder(ViewerActivity.this)
                                                    .content(R.string.delete_fav_q)
                                                    .positiveText(R.string.yes)
                                                    .negativeText(R.string.no)
                                                    .contentGravity(GravityEnum.CENTER)
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            // The entry is removed by position and the remaining
                                                            // entries are joined back with dashes and saved;
                                                            // removing 17 from 3-17-5 stores 3-5, and removing
                                                            // the last entry stores an empty string.
                                                            favoritePageList.remove(position);
                                                            myBook.favoritePages = TextUtils.join("-", favoritePageList);
                                                            myBook.save();
                                                            favAdapter.notifyItemRemoved(position);
                                                            if (favoritePageList.size() < 1) {
                                                                favSlidingTitle.setText(R.string.empty_favorite);
                                                                favRecycler.setVisibility(View.GONE);
                                                            }

                                                        }
                                                    }).positiveColor(ContextCompat.getColor(ViewerActivity.this, R.color.colorPrimaryDark)).widgetColor(ContextCompat.getColor(ViewerActivity.this, R.color.colorPrimaryDark)).show();
                                            return false;
                                        }
                                    });
                                    favRecycler.setVisibility(View.VISIBLE);
                                    favRecycler.setAdapter(favAdapter);
                                    // Favorite pages are laid out four per row, unlike the
                                    // single-column lists of the content mode.
                                    favRecycler.setLayoutManager(new GridLayoutManager(ViewerActivity.this, 4));
                                    favCard.setVisibility(View.VISIBLE);
                                    touchConsumerLayout.setVisibility(View.VISIBLE);
                                }

                                break;

                            /** Drawing */
                            case 2:
                                hideOverlays(false);
                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    Toast.makeText(ViewerActivity.this, R.string.not_available_on_your_device, Toast.LENGTH_LONG).show();
                                } else {
                                    openDrawing();
                                }
                                break;

                            /** Curl RTL mode */
                            case 3:

                                sessionManager.setCurlEnabled(true);
                                startActivity(new Intent(ViewerActivity.this, CurlRtlActivity.class).
                                        putExtra("digitalBookid", digitalBookId).
                                        putExtra("simple", simple).
                                        putExtra("simpleDB", simpleDb).
                                        putExtra("pageNumber", pdfView.getCurrentPage()));
                                tabBar.deselect();
                                finish();
                                break;
                            default:
                                break;
                        }
                    } else {
                        switch (index) {
                            /** Searching term */
                            case 0:
                                if (searchActive) {
                                    searchActive = false;
                                    tabBar.deselect();
                                } else {
                                    hideOverlays(true);
                                    tabBar.deselect();
                                    sessionManager.setCurlEnabled(false);
                                    // Same as the content-mode search tab, except that the
                                    // simpleDB flag is also passed to the search screen.
                                    startActivity(new Intent(ViewerActivity.this, BooksSearchActivity.class)
                                            .putExtra("digitalBookid", digitalBookId).putExtra("title", myBook.title).putExtra("simpleDB", simpleDb));
                                }
                                break;
                            /** Fav Page */
                            case 1:
                                if (searchActive) {
                                    searchActive = false;
                                    tabBar.deselect();
                                } else {
                                    hideOverlays(false);
                                    pageFavButton.setVisibility(View.VISIBLE);
                                    pageFavButton.setChecked(true, true);
                                    // Same page-append logic as tab 0 of the layout without
                                    // simpleDB, at index 1 here because search holds index 0.
                                    myBook = new Select().from(MyBooks.class).where("digitalBookid = ?", digitalBookId).executeSingle();
                                    if (!Arrays.asList(myBook.favoritePages.split("-")).contains("" + pdfView.getCurrentPage())) {
                                        if (myBook.favoritePages.equals(""))
                                            myBook.favoritePages = pdfView.getCurrentPage() + "";
                                        else
                                            myBook.favoritePages += "-" + pdfView.getCurrentPage();
                                    }
                                    myBook.save();
                                    Handler handler = new Handler();
                                    handler.postDelayed(new Runnable() {
                                        public void run() {
                                            pageFavButton.setVisibility(View.GONE);
                                            tabBar.deselect();
                                        }
                                    }, 1500);
                                }
                                break;

                            /** Favorite pages list */
                            case 2:
                                hideOverlays(false);
                                // Same favorite-page list as tab 1 of the layout without simpleDB,
                                // shifted to index 2.
                                myBook = new Select().from(MyBooks.class).where("digitalBookid = ?", digitalBookId).executeSingle();
                                String[] pages = myBook.favoritePages.split("-");
                                favoritePageList = new ArrayList<>();
                                Collections.addAll(favoritePageList, pages);
                                if (favoritePageList.size() < 1) {
                                    Snackbar.make(tabBar, R.string.empty_favorite, Snackbar.LENGTH_SHORT).show();
                                    tabBar.deselect();
                                } else {
                                    favSlidingTitle.setText(R.string.favorite_pages);
                                    final FavPagesRecyclerAdapter favAdapter = new FavPagesRecyclerAdapter(ViewerActivity.this, favoritePageList);
                                    ItemClickSupport.addTo(favRecycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                                        @Override
                                        public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                                            if (!favoritePageList.get(position).isEmpty()) {
                                                try {
                                                    pdfView.jumpTo(Integer.parseInt(favoritePageList.get(position)), true);
                                                } catch (Exception ex) {
                                                    ex.printStackTrace();
                                                }
                                            }
                                            hideOverlays(true);
                                        }
                                    });

                                    ItemClickSupport.addTo(favRecycler).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
                                        @Override
                                        public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View v) {
                                            new MaterialDialog.Builder(ViewerActivity.this)
                                                    .content(R.string.delete_fav_q)
                                                    .positiveText(R.string.yes)
                                                    .negativeText(R.string.no)
                                                    .contentGravity(GravityEnum.CENTER)
                                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                                        @Override
                                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                            favoritePageList.remove(position);
                                                            myBook.favoritePages = TextUtils.join("-", favoritePageList);
                                                            myBook.save();
                                                            favAdapter.notifyItemRemoved(position);
                                                            if (favoritePageList.size() < 1) {
                                                                favSlidingTitle.setText(R.string.empty_favorite);
                                                                favRecycler.setVisibility(View.GONE);
                                                            }

                                                        }
                                                    }).positiveColor(ContextCompat.getColor(ViewerActivity.this, R.color.colorPrimaryDark)).widgetColor(ContextCompat.getColor(ViewerActivity.this, R.color.colorPrimaryDark)).show();
                                            return false;
                                        }
                                    });
                                    favRecycler.setVisibility(View.VISIBLE);
                                    favRecycler.setAdapter(favAdapter);
                                    favRecycler.setLayoutManager(new GridLayoutManager(ViewerActivity.this, 4));
                                    favCard.setVisibility(View.VISIBLE);
                                    touchConsumerLayout.setVisibility(View.VISIBLE);
                                }

                                break;

                            /** Drawing */
                            case 3:
                                // Drawing is tab 3 in this layout; the Jelly Bean check and
                                // openDrawing match the other layouts.
                                hideOverlays(false);
                                if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                                    Toast.makeText(ViewerActivity.this, R.string.not_available_on_your_device, Toast.LENGTH_LONG).show();
                                } else {
                                    openDrawing();
                                }
                                break;

                            /** Curl RTL mode */
                            case 4:
                                // Curl is the last tab, index 4, here; the book id, both flags and
                                // the current page are handed over before this viewer finishes.
                                sessionManager.setCurlEnabled(true);
                                startActivity(new Intent(ViewerActivity.this, CurlRtlActivity.class).
                                        putExtra("digitalBookid", digitalBookId).
                                        putExtra("simple", simple).
                                        putExtra("simpleDB", simpleDb).
                                        putExtra("pageNumber", pdfView.getCurrentPage()));
                                tabBar.deselect();
                                finish();
                                break;
                            default:
                                break;
                        }
                    }
                }
            });

        }


        // The record is looked up by digitalBookid; without it a toast is shown, SyncService is
        // started and the activity finishes before any PDF loading is scheduled.
        myBook = new Select().from(MyBooks.class).where("digitalBookid = ?", digitalBookId).executeSingle();
        if (myBook == null) {
            Toast.makeText(this, R.string.book_not_available, Toast.LENGTH_SHORT).show();
            startService(new Intent(this, SyncService.class));
            finish();
            return;
        }

        final FloatingActionButton editFab = findViewById(R.id.hasEditFab);
        final TouchImageView editImage = findViewById(R.id.editImage);
        // The book lives at storage path, then the id folder, then the id with .pdf; per-page
        // drawings use the same folder with the page index as file name.
        final File file = new File(sessionManager.getStoragePath() + "/" + digitalBookId + "/" + digitalBookId + ".pdf");


        pdfView = findViewById(R.id.pdfView);
        pdfView.setBackgroundColor(Color.LTGRAY);

        // When the file is missing nothing is loaded and no message is shown, while the bar and
        // fab handlers stay attached.
        if (file.exists()) {
            try {
                Handler loadHandler = new Handler();
                // Loading runs 100 ms later and the jump 500 ms later on the same main looper, so
                // the load call is always issued before the jump.
                loadHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {

                        // The password is built from the record: MD5.md5 applied to Bookid
                        // followed directly by digitalBookid.
                        String password = new MD5().md5(myBook.Bookid + myBook.digitalBookid);
                        pdfView.fromFile(file).scrollHandle(new MyScrollHandle(ViewerActivity.this))
                                .enableAntialiasing(true)
                                .enableSwipe(true)
                                .enableDoubletap(true)
                                .spacing(10)
                                .password(password)
                                .onPageChange(new OnPageChangeListener() {
                                    @Override
                                    public void onPageChanged(int page, int pageCount) {
                                        // On every page change the edit fab is shown only when a
                                        // <page>.png drawing exists for that page, so the fab
                                        // always refers to the visible page.
                                        if (new File(sessionManager.getStoragePath() + "/" + digitalBookId + "/" + pdfView.getCurrentPage() + ".png").exists())
                                            editFab.show();
                                        else
                                            editFab.hide();
                                    }
                                }).load();


                        // The page count is written into the record only while it holds -1, so it
                        // is stored once per book.
                        pageCount = pdfView.getPageCount();
                        if (myBook.pageCount == -1) {
                            myBook.pageCount = pageCount;
                            myBook.save();
                        }

                    }
                }, 100);
                Handler jumpHandler = new Handler();
                jumpHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A requested page other than 0 wins; 0 falls back to the saved
                        // readingProgress, so a request for the first page also opens at the saved
                        // progress.
                        if (pageNumber != 0) {
                            pdfView.jumpTo(pageNumber, true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // 100 ms after each jump the view is moved by 10 on the x axis
                                    // with no vertical change.
                                    pdfView.moveRelativeTo(10, 0);
                                }
                            }, 100);
                        } else {
                            pdfView.jumpTo(myBook.readingProgress, true);
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pdfView.moveRelativeTo(10, 0);
                                }
                            }, 100);
                        }
                    }
                }, 500);

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        editFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The path is rebuilt from the current page at tap time, so it follows the page on
                // screen rather than the page at load time.
                File file = new File(sessionManager.getStoragePath() + "/" + digitalBookId + "/" + pdfView.getCurrentPage() + ".png");
                if (file.exists()) {
                    // A tap toggles: a visible drawing is hidden, otherwise it is decoded from
                    // disk and shown over the page.
                    if (editImage.getVisibility() == View.VISIBLE)
                        editImage.setVisibility(View.GONE);
                    else {

                        if (android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.JELLY_BEAN) {
                            editImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                            editImage.setVisibility(View.VISIBLE);
                        } else {

                            editImage.setImageBitmap(BitmapFactory.decodeFile(file.getAbsolutePath()));
                            // The reveal starts at the fab center and the radius reaches the
                            // farthest corner of editImage. With a 1080 by 1920 image and the
                            // center at 900, 1700: max(900, 180) is 900, max(1700, 220) is 1700,
                            // and hypot gives about 1923.5.
                            int cx = (editFab.getLeft() + editFab.getRight()) / 2;
                            int cy = (editFab.getTop() + editFab.getBottom()) / 2;
                            float finalRadius = (float) Math.hypot(Math.max(cx, editImage.getWidth() - cx), Math.max(cy, editImage.getHeight() - cy));
                            editImage.setVisibility(View.VISIBLE);
                            // ViewAnimationUtils here is the io.codetail version; it is used only
                            // on Jelly Bean and later, while older devices just make the image
                            // visible.
                            Animator anim = ViewAnimationUtils.createCircularReveal(editImage, cx, cy, 0, finalRadius);
                            anim.setInterpolator(new AccelerateDecelerateInterpolator());
                            anim.setDuration(500);
                            anim.start();
                        }
                    }
                }
            }
        });

        editFab.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                new MaterialDialog.Builder(ViewerActivity.this)
                        .content(R.string.revert_changes)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // Reverting deletes the <page>.png of the current page and hides
                                // both the fab and the shown drawing; onPageChanged keeps the fab
                                // hidden on this page from then on.
                                File file = new File(sessionManager.getStoragePath() + "/" + digitalBookId + "/" + pdfView.getCurrentPage() + ".png");
                                if (file.exists())
                                    file.delete();
                                editFab.hide();
                                editImage.setVisibility(View.GONE);

                            }
                        }).positiveColor(ContextCompat.getColor(ViewerActivity.this, R.color.colorPrimaryDark)).theme(Theme.LIGHT).show();

                // Returning true consumes the long click, so the normal click toggle does not also
                // run.
                return true;
            }
        });

    }




    @Override
    public void onDestroy() {
        super.onDestroy();
        // System.gc only requests a collection; the runtime may ignore it.
        System.gc(); //clean the memory before dying
    }

    /**
     * Back closes an open panel first; otherwise the activity finishes, with the bookmark animation
     * when the current page differs from the opened one and the viewer was not opened from search.
     * Every key press is consumed.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // closeOverlayPanels runs first, so back with a panel open only closes it; while
                // the bookmark animation runs, further back presses are ignored.
                if (closeOverlayPanels() || animating)
                    return true;
                // readingProgress is saved only by the animated exit, so the plain finish here,
                // taken when the page is unchanged or the viewer came from search, leaves the
                // stored progress as it was.
                if (pageNumber != pdfView.getCurrentPage() && !fromSearch){
                    animateBookmarkAndExit();
                }
                else
                    finish();
                break;
            default:
                return true;
        }
        return true;
    }

    /**
     * Reads the new page number and jumps to it after a short delay.
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Only fromSearch and pageNumber are read from the new intent; getIntent still returns the
        // old one, since setIntent is not called.
        fromSearch = intent.getBooleanExtra("isFromSearch", false);
        pageNumber = intent.getIntExtra("pageNumber", 0);
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // The 500 ms delay matches the initial jump in onCreate, and the same 10-unit
                // horizontal nudge follows after 100 ms.
                pdfView.jumpTo(pageNumber, true);
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        pdfView.moveRelativeTo(10, 0);
                    }
                }, 100);
            }
        }, 500);
        super.onNewIntent(intent);
    }

    /**
     * Marks the search as active and remembers the current page.
     */
    @Override
    public void onPause() {
        super.onPause();
        // Any pause sets searchActive, whether the search screen or anything else covered this
        // activity, so the next tap on the tab that checks it is consumed.
        searchActive = true;
        // The page at pause time becomes the reference for the bookmark check in onKeyDown.
        pageNumber = pdfView.getCurrentPage();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        System.gc();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The locale is applied again each time the activity comes back to the foreground, as in
        // onCreate.
        new mLocale().setLocale(this.getBaseContext());
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // setNavigationBarColor exists only from Lollipop on, hence the version check.
            getWindow().setNavigationBarColor(Color.WHITE);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is saved; after recreation onCreate rebuilds its state from the intent and
        // the MyBooks record.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onTrimMemory(int level) {
        // Levels below TRIM_MEMORY_UI_HIDDEN are the running levels reported while the app is
        // still in the foreground; those only request a collection.
        if (level < TRIM_MEMORY_UI_HIDDEN) {
            System.gc();
        } else {
            // The hidden and background levels bump a trim counter kept by SessionManager, read
            // back right away for the curl check.
            SessionManager sessionManager = new SessionManager(new WeakReference<>(ViewerActivity.this));
            sessionManager.setTrimMemoryCount(sessionManager.getTrimMemoryCount() + 1);
            /** after three or more memory trims the curl view gets disabled on this device */
            if (sessionManager.getTrimMemoryCount() > 2) {
                this.sessionManager.setCurlEnabled(false);
            }
            // The current page is saved as readingProgress before recreate, so the rebuilt viewer
            // opens there when the intent's pageNumber is 0; a nonzero pageNumber from the intent
            // takes precedence.
            myBook.readingProgress = pdfView.getCurrentPage();
            myBook.save();
            this.recreate();
        }
    }

    // methods

    /**
     * closing the index card panel and favorite card panel if is open and return true else return false
     */
    private boolean closeOverlayPanels() {
        // The overlay is hidden even when no panel is open. The index card is checked before the
        // favorite card, and the tab is deselected only when one of them was actually closed.
        touchConsumerLayout.setVisibility(View.GONE);
        if (indexCard.getVisibility() == View.VISIBLE) {
            indexCard.setVisibility(View.GONE);
            tabBar.deselect();
            return true;
        } else if (favCard.getVisibility() == View.VISIBLE) {
            favCard.setVisibility(View.GONE);
            tabBar.deselect();
            return true;
        }
        return false;
    }

    /**
     * Open Drawing Activity.
     * Saves the current page as an image first if it was not saved before.
     */
    private void openDrawing() {
        // The page index is both the name base of the saved image and the fileName extra handed to
        // DrawActivity.
        final int fileName = pdfView.getCurrentPage();
        // The snapshot is named <page>original.png in the book folder, for example 4original.png
        // for page index 4, and is written only when absent, so an earlier snapshot is reused.
        final File file = new File(sessionManager.getStoragePath() + "/" + digitalBookId, fileName + "original.png");
        FileOutputStream out = null;
        Bitmap mBitmap = null;
        if (!file.exists()) {
            mBitmap = pdfView.getCurrentPageBitmap(fileName);
            try {
                out = new FileOutputStream(file.getAbsolutePath());
                mBitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                // PNG is a lossless format, the compression factor (100) is ignored
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream is closed in finally whether or not the write failed; a failure to
                // close is only logged.
                try {
                    if (out != null) {
                        out.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // Curl is switched off, the drawing screen gets the page index, book id and simple flag,
        // and this viewer finishes.
        sessionManager.setCurlEnabled(false);
        final Intent intent = new Intent(ViewerActivity.this, DrawActivity.class);
        intent.putExtra("fileName", fileName);
        intent.putExtra("digitalBookid", digitalBookId);
        intent.putExtra("simple", simple);
        startActivity(intent);
        finish();
    }

    private void animateBookmarkAndExit() {
        // The slide animation is loaded from resources, and its listener drives the exit.
        Animation bookmarkSlide = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bookmark_slide);
        bookmarkSlide.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                // animating is set when the slide begins and is never cleared, because the
                // activity finishes at the end of the slide.
                animating = true;
            }
            @Override
            public void onAnimationEnd(Animation animation) {
                // Progress is saved at the end of the animation, so the page shown at that moment
                // is stored before the activity finishes.
                myBook.readingProgress = pdfView.getCurrentPage();
                myBook.save();
                finish();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        bookmarkImage.startAnimation(bookmarkSlide);
        bookmarkImage.setVisibility(View.VISIBLE);
    }


    private void hideOverlays(boolean deselectNavBar){
        // Unlike closeOverlayPanels, this hides both cards unconditionally and deselects only on
        // request; the tab handlers pass false before opening a panel or showing feedback, so the
        // tapped tab stays selected while it is in use.
        touchConsumerLayout.setVisibility(View.GONE);
        if (deselectNavBar) {
            tabBar.deselect();
        }
        indexCard.setVisibility(View.GONE);
        favCard.setVisibility(View.GONE);
    }

}
