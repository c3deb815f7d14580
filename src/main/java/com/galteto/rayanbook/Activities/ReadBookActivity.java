/*
 * The activity opens a downloaded book. It looks up the book record from the "Bookid" extra and
 * checks that a per-book SQLite file named after the record's digital id exists. It then loads the
 * table of contents from that file and builds an expandable index grouped by band id. If the first
 * content row has band id "-", it forwards the book to CurlRtlActivity with the simple flags set.
 * Floating buttons start reading, open book search, or show a favorites card backed by the same
 * database, which is opened and closed around each access. The options menu deletes the book's
 * files, database and download state, and static getters let the anonymous listeners reach the
 * activity's fields.
 */
package com.galteto.rayanbook.Activities;

import android.content.Context;
import android.content.Intent;
import android.database.SQLException;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.google.android.material.appbar.AppBarLayout;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.Snackbar;
import com.galteto.rayanbook.DBOs.DownloadTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.contentRow;
import com.galteto.rayanbook.adapter.DatabaseAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.expandableIndex.IndexGroup;
import com.galteto.rayanbook.expandableIndex.IndexItem;
import com.galteto.rayanbook.expandableIndex.MainIndexAdapter;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;
import com.galteto.rayanbook.index.FavListAdapter;
import com.galteto.rayanbook.index.index;
import com.squareup.picasso.Picasso;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Keeps the loaded book record, its content rows and favorites, and the views that the listeners
 * show and hide. The fields are public and are also read through the static getters below.
 */
public class ReadBookActivity extends AppCompatActivity {

    /**
     * Names both the database file under the app's databases directory and the download folder
     * under the session storage path. The value "-" marks a book with no digital edition.
     */
    public String digitalBookId;
    public String bookId;
    /**
     * Every content row from the book database, in the order getAllContent returns them. Each band
     * id is a "-" separated list of levels, and those levels drive the index built in onCreate.
     */
    public List<contentRow> contents;
    public SessionManager session;
    public Toolbar toolbar;
    public FloatingActionButton searchFab, readFab, favFab;
    public RecyclerView favRecycler;
    public CardView favCardView;
    public RelativeLayout touchLayout;
    /**
     * Replaced by setFavorites each time the favorites button is pressed, so it reflects the
     * database at the moment of the last press.
     */
    public List<contentRow> favorites;
    public TextView favTitle;
    /**
     * Created in onCreate only after the database file is found. It is opened and closed around
     * each use rather than held open.
     */
    public DatabaseAdapter database;
    public MyBooks book;

    /**
     * These static accessors return the activity's fields unchanged. The listeners in onCreate
     * reach the fields through them instead of using the fields directly.
     */
    public static String getDigitalBookId(ReadBookActivity activity) {
        return activity.digitalBookId;
    }

    public static String getBookId(ReadBookActivity activity) {
        return activity.bookId;
    }

    public static DatabaseAdapter getDatabase(ReadBookActivity activity) {
        return activity.database;
    }

    public static List getFavorites(ReadBookActivity activity) {
        return activity.favorites;
    }

    public static TextView getFavTitle(ReadBookActivity activity) {
        return activity.favTitle;
    }

    public static RecyclerView getFavRecycler(ReadBookActivity activity) {
        return activity.favRecycler;
    }

    public static CardView getFavCardView(ReadBookActivity activity) {
        return activity.favCardView;
    }

    public static RelativeLayout getTouchLayout(ReadBookActivity activity) {
        return activity.touchLayout;
    }

    public static MyBooks getBook(ReadBookActivity activity) {
        return activity.book;
    }

    public static SessionManager getSession(ReadBookActivity activity) {
        return activity.session;
    }

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    @Override
    public void onBackPressed() {
        // A back press first closes the favorites card and its overlay, and only leaves the screen
        // once the card is hidden. Before setContentView the card field is still null, so the call
        // falls through to the default back handling.
        if (favCardView != null && favCardView.getVisibility() == View.VISIBLE) {
            favCardView.setVisibility(View.GONE);
            touchLayout.setVisibility(View.GONE);
        } else super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        session = new SessionManager(new WeakReference<>(this));

        // Extra key "Bookid", as passed by the launching screen.
        bookId = getIntent().getStringExtra("Bookid");

        // executeSingle gives one MyBooks row matching the id. The next line reads from it, so a
        // record for the id must exist.
        book = new Select()
                .from(MyBooks.class)
                .where("Bookid = ?", bookId)
                .executeSingle();

        digitalBookId = book.digitalBookid;

        // Returning here skips setContentView, so showBookUnavailable closes the activity before
        // any layout is inflated.
        if (digitalBookId.equals("-")) {
            Log.e("rayan", "digital book id -");
            showBookUnavailable();
            return;
        }

        // From API 17 the data directory comes from ApplicationInfo; older releases use the fixed
        // /data/data path. The file name is the digital book id.
        String DB_PATH = (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) ? (this.getApplicationInfo().dataDir + "/databases/") : "/data/data/" + this.getPackageName() + "/databases/";

        File file = new File(DB_PATH + digitalBookId);

        if (!file.exists()) {
            Log.e("rayan", "book db does not exist");
            showBookUnavailable();
            return;
        }

        try {
            // The adapter is opened only long enough to read all content rows. A SQLException is
            // reported as an unavailable book.
            database = new DatabaseAdapter(new WeakReference<>(this), digitalBookId);
            database.open();
            contents = database.getAllContent();
            database.close();
            // A first row whose band id is "-" marks a book without chapter levels, so it is
            // handed to CurlRtlActivity with the simple flags. This needs at least one content
            // row. finish() does not end onCreate, so the layout below is still built before the
            // activity closes.
            if (contents.get(0).getBandId().equals("-")) {
                startActivity(new Intent(this, CurlRtlActivity.class)
                        .putExtra("Bookid = ?", bookId)
                        .putExtra("digitalBookid", digitalBookId)
                        .putExtra("simple", true)
                        .putExtra("simpleDB", true));
                finish();
            }
        } catch (SQLException e) {
            e.printStackTrace();
            showBookUnavailable();
            return;
        }

        // The locale is applied before inflating the layout, so the resources loaded next come
        // from the chosen locale.
        new mLocale().setLocale(this.getBaseContext());
        setContentView(R.layout.activity_read_book);

        ImageView detailbookCover = (ImageView) findViewById(R.id.detailbookCoverread);
        TextView titleTextViewread = (TextView) findViewById(R.id.titleTextViewread);
        TextView authorTextViewread = (TextView) findViewById(R.id.authorTextViewread);
        touchLayout = (RelativeLayout) findViewById(R.id.touchLayout);

        // The title and author pass through func.FarsiNum before display, while the toolbar below
        // shows the raw title.
        titleTextViewread.setText(func.FarsiNum(book.title));
        authorTextViewread.setText(func.FarsiNum(book.author));
        // Picasso loads the cover asynchronously and shows the default cover until the image
        // arrives.
        Picasso.get()
                .load(book.coverUrl)
                .placeholder(R.drawable.default_cover_new)
                .into(detailbookCover);

        searchFab = (FloatingActionButton) findViewById(R.id.fabSearch);
        favFab = (FloatingActionButton) findViewById(R.id.fabFav);
        readFab = (FloatingActionButton) findViewById(R.id.fabRead);
        favCardView = (CardView) findViewById(R.id.favCardView);
        favRecycler = (RecyclerView) findViewById(R.id.favRecycler);
        favTitle = (TextView) findViewById(R.id.favslidingTitle);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle(book.title);
        // The title is set on the toolbar before it becomes the action bar.
        setSupportActionBar(toolbar);

        AppBarLayout appBarLayout = (AppBarLayout) findViewById(R.id.app_bar);
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
                // The offset is 0 when the bar is fully expanded and minus the total scroll range
                // when it is collapsed. With a range of 300, i = -285 leaves 15, under 20, so the
                // buttons hide; i = -250 leaves 50, so they show.
                if (appBarLayout.getTotalScrollRange() - Math.abs(i) < 20) {
                    searchFab.hide();
                    readFab.hide();
                    favFab.hide();
                } else {
                    searchFab.show();
                    readFab.show();
                    favFab.show();
                }
            }
        });

        // region index init
        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.recycler_view);

        LinearLayoutManager layoutManager =
                new LinearLayoutManager(this);

        // build index groups (two-part band ids) with their items (three-part band ids)
        List<IndexGroup> groups = new ArrayList<>();

        // Each two-part band id opens a group and scans all rows for three-part ids with the same
        // second level. For "0-1", "0-1-1", "0-1-2" and "0-2", group "1" gets two items and group
        // "2" gets none. Only the second part is compared, so an item's first part does not affect
        // which group it joins.
        for (int i = 0; i < contents.size(); i++) {
            String[] levels = contents.get(i).getBandId().split("-");
            if (levels.length == 2) {
                List<IndexItem> items = new ArrayList<>();
                for (int j = 0; j < contents.size(); j++) {
                    String[] inner = contents.get(j).getBandId().split("-");
                    if (levels[1].equals(inner[1]) && (inner.length == 3))
                        items.add(new IndexItem(
                                        contents.get(j).getTitle(),
                                        contents.get(j).getPageNo(),
                                        contents.get(j).getFileName()
                                )
                        );
                }
                String label = contents.get(i).getBandId();
                // A leading "0-" is dropped, so "0-3" is labelled "3", while "2-3" keeps its full
                // form.
                if (label.startsWith("0-")) label = label.substring(2);

                // The group label is the band id run through FarsiNumAndReverse, then a space and
                // the row title.
                IndexGroup group =
                        new IndexGroup(
                                func.FarsiNumAndReverse(label) + " "
                                        + contents.get(i).getTitle(),
                                items
                        );
                groups.add(group);
            }
        }

        // The adapter gets the digital id so that tapping an index entry can open the right book.
        MainIndexAdapter indexAdapter =
                new MainIndexAdapter(this, digitalBookId, groups);

        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(indexAdapter);
        // endregion

        readFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the reader without a start page. The extra keys "Bookid = ?" and
                // "digitalBookid" are the same ones used by the cover tap and the favorites list.
                startActivity(new Intent(ReadBookActivity.this, CurlRtlActivity.class)
                        .putExtra("Bookid = ?", getBookId(ReadBookActivity.this))
                        .putExtra("digitalBookid", getDigitalBookId(ReadBookActivity.this)));
            }
        });

        detailbookCover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(ReadBookActivity.this, CurlRtlActivity.class)
                        .putExtra("Bookid = ?", getBookId(ReadBookActivity.this))
                        .putExtra("digitalBookid", getDigitalBookId(ReadBookActivity.this)));
            }
        });

        favFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Favorites are read again from the database on every press, so changes made in
                // the reader since the last press show up.
                getDatabase(ReadBookActivity.this).open();
                setFavorites(
                        ReadBookActivity.this,
                        getDatabase(ReadBookActivity.this).getAllFavorite()
                );
                getDatabase(ReadBookActivity.this).close();

                final List<index> indexItems = new ArrayList<>();

                // Each favorite becomes an index entry whose label is the raw band id, a space and
                // the title, keeping its id, favorite flag, page number and file name.
                for (int i = 0; i < getFavorites(ReadBookActivity.this).size(); i++) {
                    indexItems.add(
                            new index(
                                    ((contentRow) getFavorites(ReadBookActivity.this).get(i)).getId(),
                                    ((contentRow) getFavorites(ReadBookActivity.this).get(i)).getBandId() + " " + ((contentRow) getFavorites(ReadBookActivity.this).get(i)).getTitle(),
                                    ((contentRow) getFavorites(ReadBookActivity.this).get(i)).getFavorite(),
                                    ((contentRow) getFavorites(ReadBookActivity.this).get(i)).getPageNo(),
                                    ((contentRow) getFavorites(ReadBookActivity.this).get(i)).getFileName()
                            )
                    );
                }

                // With no favorites, only a snackbar appears and the card stays hidden.
                if (indexItems.size() < 1) {
                    Snackbar.make(findViewById(R.id.toolbar_layout), R.string.empty_favorite, Snackbar.LENGTH_SHORT).show();
                } else {
                    getFavTitle(ReadBookActivity.this).setText(R.string.favorites);
                    final FavListAdapter favAdapter = new FavListAdapter(ReadBookActivity.this, indexItems);
                    favAdapter.setOnItemClickListener(new FavListAdapter.OnItemClickListener() {
                        @Override
                        public void onItemClick(View view, int position) {
                            Intent intent = new Intent(ReadBookActivity.this, CurlRtlActivity.class);
                            // The file name, not the page number, is sent under the "pageNumber"
                            // extra.
                            intent.putExtra("pageNumber", indexItems.get(position).getFileName());
                            intent.putExtra("digitalBookid", getDigitalBookId(ReadBookActivity.this));
                            intent.putExtra("Bookid = ?", getBookId(ReadBookActivity.this));
                            startActivity(intent);
                        }
                    });

                    favAdapter.setOnLongItemClickListener(new FavListAdapter.OnLongItemClickListener() {
                        @Override
                        public void onLongItemClick(View view, final int position) {
                            new MaterialDialog.Builder(ReadBookActivity.this)
                                    .content(R.string.delete_fav_q)
                                    .positiveText(R.string.yes)
                                    .negativeText(R.string.no)
                                    .contentGravity(GravityEnum.CENTER)
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(MaterialDialog dialog, DialogAction which) {
                                            // On confirmation the favorite flag is set to 0 in the
                                            // database. The entry is then removed from the local
                                            // list, and the adapter is told about that same
                                            // position.
                                            getDatabase(ReadBookActivity.this).open();
                                            getDatabase(ReadBookActivity.this).updateFavorite(indexItems.get(position).getId(),
                                                    0);
                                            indexItems.remove(position);
                                            getDatabase(ReadBookActivity.this).close();
                                            favAdapter.notifyItemRemoved(position);

                                            // When the last entry is removed, the title switches
                                            // to the empty message and the list is hidden. The
                                            // card stays open until the overlay is tapped or back
                                            // is pressed.
                                            if (indexItems.size() < 1){
                                                getFavTitle(ReadBookActivity.this).setText(R.string.empty_favorite);
                                                getFavRecycler(ReadBookActivity.this).setVisibility(View.GONE);
                                            }
                                        }
                                    })
                                    .positiveColor(ContextCompat.getColor(ReadBookActivity.this, R.color.colorPrimaryDark))
                                    .widgetColor(ContextCompat.getColor(ReadBookActivity.this, R.color.colorPrimaryDark))
                                    .show();
                        }
                    });

                    // The list is made visible again, because emptying it on an earlier opening
                    // set it to GONE.
                    getFavRecycler(ReadBookActivity.this).setVisibility(View.VISIBLE);
                    getFavRecycler(ReadBookActivity.this).setAdapter(favAdapter);
                    getFavRecycler(ReadBookActivity.this).setLayoutManager(new LinearLayoutManager(ReadBookActivity.this));
                    getFavCardView(ReadBookActivity.this).setVisibility(View.VISIBLE);
                    getTouchLayout(ReadBookActivity.this).setVisibility(View.VISIBLE);
                }
            }
        });

        searchFab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Search receives the digital id and the book title.
                startActivity(new Intent(ReadBookActivity.this, BooksSearchActivity.class)
                        .putExtra("digitalBookid", getDigitalBookId(ReadBookActivity.this))
                        .putExtra("title", getBook(ReadBookActivity.this).title));
            }
        });

        touchLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The overlay fills the space around the card, so tapping outside the card closes
                // both.
                if (getFavCardView(ReadBookActivity.this).getVisibility() == View.VISIBLE) {
                    getFavCardView(ReadBookActivity.this).setVisibility(View.GONE);

                }
                getTouchLayout(ReadBookActivity.this).setVisibility(View.GONE);

            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_read_book, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the delete item is acted on. Every item still returns true, so
        // super.onOptionsItemSelected is never called.
        int id = item.getItemId();

        if (id == R.id.action_delete) {
            // Deleting removes the downloaded files and the book database, marks the download as
            // not downloaded, and then closes this screen.
            new MaterialDialog.Builder(this)
                    .content(R.string.delete_book_q)
                    .contentGravity(GravityEnum.CENTER)
                    .negativeText(R.string.no)
                    .positiveText(R.string.yes)
                    .theme(Theme.LIGHT)
                    .positiveColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                    .negativeColor(ContextCompat.getColor(this, R.color.black_85))
                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                        @Override
                        public void onClick(MaterialDialog materialDialog, DialogAction dialogAction) {
                            // delete folder
                            File dir = new File(getSession(ReadBookActivity.this).getStoragePath() + "/" + getDigitalBookId(ReadBookActivity.this));
                            // Only entries directly inside the folder are deleted. File.delete
                            // fails on a folder that still has contents, so a nested folder would
                            // keep the parent in place.
                            if (dir.isDirectory()) {
                                String[] children = dir.list();
                                for (int i = 0; i < children.length; i++) {
                                    new File(dir, children[i]).delete();
                                }

                                dir.delete();
                            }

                            //reset reading position
                            new Update(MyBooks.class)
                                    .set("readingProgress = ?", 0)
                                    .where("Bookid = ?", getBook(ReadBookActivity.this).Bookid)
                                    .execute();

                            //update download status in database
                            new Update(DownloadTable.class)
                                    .set("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_NOT_DOWNLOADED)
                                    .where("Bookid = ?", getBookId(ReadBookActivity.this))
                                    .execute();

                            // The fixed /data/data path is used here, unlike the ApplicationInfo
                            // data directory that onCreate checks from API 17.
                            File sourceFile = new File("/data/data/" + ReadBookActivity.this.getPackageName() + "/databases",
                                    getDigitalBookId(ReadBookActivity.this));
                            if (sourceFile.exists()) {
                                sourceFile.delete();
                            }

                            // The screen closes after deletion, since its database file no longer
                            // exists.
                            finish();
                        }
                    })
                    .positiveColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                    .widgetColor(ContextCompat.getColor(this, R.color.colorPrimaryDark))
                    .show();
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // The locale is reapplied on every resume, in case the base context lost it while the
        // activity was in the background.
        new mLocale().setLocale(getBaseContext());
    }

    /**
     * Returns the same list it stores, so callers can use the result inline.
     */
    public static List setFavorites(ReadBookActivity activity, List list) {
        activity.favorites = list;
        return list;
    }

    /**
     * Called from onCreate before any layout exists. The long toast outlives the activity, and
     * onBackPressed then takes the default path and closes the screen.
     */
    public final void showBookUnavailable(){
        Toast.makeText(getApplicationContext(), "کتاب در دسترس نیست", Toast.LENGTH_LONG).show();
        onBackPressed();
    }
}
