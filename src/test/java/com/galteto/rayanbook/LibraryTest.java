/*
 * Drives the library, the downloads list, a book's contents and the in-book search against the
 * test server that ServerTest provides. Each test clicks views on Robolectric activities and
 * dialogs, then checks the screens, the local MyBooks rows through status and myBook, and the
 * files on storage. The helpers at the end chain together: openBookPage waits for a usable page,
 * buy pays on it and waits for the download to settle, and openContents and twoFailedDownloads
 * build on buy. Every test therefore logs in and buys before it opens contents or downloads.
 * stepUntil advances the main looper one task at a time, so a test can act while a download is
 * still in flight.
 */
package com.galteto.rayanbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.Parcel;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galteto.rayanbook.Activities.BooksSearchActivity;
import com.galteto.rayanbook.Activities.CurlRtlActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.Activities.ReadBookActivity;
import com.galteto.rayanbook.Activities.SimpleActivity;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.adapter.DatabaseAdapter;
import com.galteto.rayanbook.expandableIndex.IndexItem;
import com.galteto.rayanbook.expandableIndex.MainIndexAdapter;
import com.galteto.rayanbook.fragments.BookDetailFragment;
import com.galteto.rayanbook.helper.BuyBookDialog;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.index.IndexAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Inherits the user credentials, the server stub, and the helpers logIn, openMain, status,
 * waitFor, idle, row and text from ServerTest.
 */
public class LibraryTest extends ServerTest {

    @Test
    public void libraryFiltersOwnedDownloadedAndFavouriteBooksAndRemovesADownload() {
        // Book 1 is bought and downloaded; book 2 is only bookmarked. The library filters below
        // split on exactly that difference.
        MainActivity main = logIn(USER, PASSWORD);
        buy(main, "1");
        // the ripple layout hands a tap to its child
        openBookPage(main, "2").bookmarkButton.getChildAt(0).performClick();

        // Tab 4 of the main screen is the library, whose counts must reflect one downloaded book,
        // one favourite book and two books in all.
        MainActivity library = openMain(4);
        assertEquals("۱ کتاب", text(library, R.id.downloaded_count_txt));
        assertEquals("۱ کتاب", text(library, R.id.favorite_count_txt));
        assertEquals("۲ کتاب", text(library, R.id.all_count_text));
        // Each filter tap replaces the list's rows, and titles reads them back in adapter order.
        library.findViewById(R.id.downloaded_layout).performClick();
        assertEquals(Arrays.asList("بوف کور"), titles(library));
        library.findViewById(R.id.favorite_layout).performClick();
        assertEquals(Arrays.asList("شازده کوچولو"), titles(library));
        library.findViewById(R.id.all_layout).performClick();
        assertEquals(Arrays.asList("بوف کور", "شازده کوچولو"), titles(library));

        // opening a book: its page, whose button opens the book's contents
        row(library.findViewById(R.id.library_recycler), 0).performClick();
        // Clicking the action button is safe only once the page knows the book is downloaded;
        // before that, the same button buys instead of opening the contents.
        waitFor(() -> library.navController.getCurrentFrag() instanceof BookDetailFragment
                && ((BookDetailFragment) library.navController.getCurrentFrag()).IsBookDownloaded);
        ((BookDetailFragment) library.navController.getCurrentFrag()).digitalActionButton.performClick();
        // The contents screen is built from the intent that the click above started, not from a
        // hand-made intent.
        ReadBookActivity contents = Robolectric.buildActivity(ReadBookActivity.class,
                shadowOf(library).getNextStartedActivity()).setup().get();

        // removing the download, which also forgets the page reached
        MyBooks read = myBook("1");
        // A non-zero progress is saved first so that the reset to 0 after the delete is
        // observable.
        read.readingProgress = 3;
        read.save();
        // The delete menu item only asks for confirmation; the positive button of the latest
        // dialog performs the removal.
        shadowOf(contents).clickMenuItem(R.id.action_delete);
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertTrue(contents.isFinishing());
        assertEquals(5, status("1"));
        assertEquals(0, (int) myBook("1").readingProgress);
        // Back on the library the counts refresh asynchronously, so the test polls the text
        // instead of asserting at once.
        library.navController.popFragment();
        waitFor(() -> text(library, R.id.downloaded_count_txt).equals("۰ کتاب"));
        library.findViewById(R.id.downloaded_layout).performClick();
        assertEquals(0, titles(library).size());
        // An empty filtered list swaps in the no-books layout.
        assertEquals(View.VISIBLE, library.findViewById(R.id.no_books_layout).getVisibility());
    }

    @Test
    public void removingTheDownloadFromTheBookPageForgetsThePageReached() {
        MainActivity main = logIn(USER, PASSWORD);
        buy(main, "1");
        // Waiting for status 2 makes sure the download has settled before the delete button is
        // used.
        waitFor(() -> status("1") == 2);
        BookDetailFragment page = openBookPage(main, "1");
        MyBooks read = myBook("1");
        read.readingProgress = 3;
        read.save();
        // The delete button is a ripple layout, so the tap goes to its first child, as with the
        // bookmark button above.
        page.deleteButton.getChildAt(0).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(5, status("1"));
        assertEquals(0, (int) myBook("1").readingProgress);
    }

    @Test
    public void downloadsFromTheNotificationRetryQueueAndCancel() {
        // The downloads list is opened from the failed-download notification's intent, with both
        // books left at status 3.
        SimpleActivity downloads = Robolectric.buildActivity(SimpleActivity.class, twoFailedDownloads()).setup().get();
        // Idling lets the service connection arrive, so the buttons below show the retry label.
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView list = downloads.findViewById(R.id.favsRecycler);
        assertEquals(downloads.getString(R.string.try_again), button(list, 0).getText().toString());
        assertEquals(downloads.getString(R.string.try_again), button(list, 1).getText().toString());

        // retrying the first; while it runs the second is queued, and cancelling the first starts it
        button(list, 0).performClick();
        // stepUntil stops as soon as book 1 reads 1. The next click therefore lands while that
        // download is still running, which waitFor may not allow.
        stepUntil(() -> status("1") == 1);
        button(list, 1).performClick();
        assertEquals(4, status("2"));
        // A second click on the running row cancels it; that cancel is what lets the queued book 2
        // proceed to status 2.
        button(list, 0).performClick();
        waitFor(() -> status("2") == 2);
        assertEquals(6, status("1"));
        // The cancelled row now offers to continue, and the finished row offers to read at full
        // progress.
        assertEquals(downloads.getString(R.string.continuedl), button(list, 0).getText().toString());
        assertEquals(downloads.getString(R.string.read_book), button(list, 1).getText().toString());
        assertEquals(100, button(list, 1).getProgress());

        // Continuing book 1 resumes it through to status 2.
        button(list, 0).performClick();
        waitFor(() -> status("1") == 2);
        assertEquals(downloads.getString(R.string.read_book), button(list, 0).getText().toString());
        String storage = new SessionManager(new WeakReference<>(downloads)).getStoragePath();
        // Each book's PDF is unpacked under the storage path, in a folder named by its digital id.
        assertTrue(new File(storage + "/d101/d101.pdf").exists());
        assertTrue(new File(storage + "/d102/d102.pdf").exists());
    }

    @Test
    public void aBookCancelledWhileItUnpacksIsTheOneMarkedDownloadedAndDeletingItLeavesTheNextRunning() {
        SimpleActivity downloads = Robolectric.buildActivity(SimpleActivity.class, twoFailedDownloads()).setup().get();
        RecyclerView list = downloads.findViewById(R.id.favsRecycler);
        button(list, 0).performClick();
        stepUntil(() -> status("1") == 1);
        button(list, 1).performClick();

        // the first is cancelled while it unpacks, which starts the second (held half way)
        String storage = new SessionManager(new WeakReference<>(downloads)).getStoragePath();
        // The folder for book 1 appearing means its unpacking has begun, which is the moment the
        // cancel must hit.
        stepUntil(() -> new File(storage + "/d101").exists());
        // Holding the server keeps book 2 at status 1, so the later delete happens while it is
        // still running.
        server.holdDownloads();
        button(list, 0).performClick();
        // Despite the cancel, book 1 ends at status 2, because its file had already arrived.
        waitFor(() -> status("1") == 2 && status("2") == 1);

        // deleting the unpacked one leaves the running one going
        row(list, 0).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, status("1"));
        // Releasing the held download lets book 2 finish, which shows the delete did not stop it.
        server.releaseDownloads();
        waitFor(() -> status("2") == 2);
    }

    @Test
    public void downloadsListBeforeItsServiceConnectsForAWithdrawnBookAndRecreated() throws Exception {
        // opened but not yet shown, so the main looper hasn't delivered the service connection
        ActivityController<SimpleActivity> screen = Robolectric.buildActivity(SimpleActivity.class, twoFailedDownloads()).create().start().resume();
        SimpleActivity downloads = screen.get();
        RecyclerView list = downloads.findViewById(R.id.favsRecycler);

        // before the service connects a retry does nothing, and a delete still removes the row
        button(list, 0).performClick();
        // Deleting row 1 works without the service, resetting book 2 to status 0 and leaving one
        // row.
        row(list, 1).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        assertEquals(0, status("2"));
        assertEquals(1, list.getAdapter().getItemCount());
        // After the connection arrives, book 1 is still at status 3, which shows the earlier retry
        // was dropped rather than queued.
        idle();
        assertEquals(3, status("1"));

        // a book whose file the server withdrew ("-" after a sync) is not fetched
        new Update(MyBooks.class).set("digitalBookid = ?", "-").where("Bookid = ?", "1").execute();
        button(list, 0).performClick();
        assertEquals(downloads.getString(R.string.book_not_available), ShadowToast.getTextOfLatestToast());
        // The two-second pause and the idle give any delayed start time to run before the status
        // is checked as unchanged.
        Thread.sleep(2000);
        idle();
        assertEquals(3, status("1"));

        // turning the screen keeps one list
        screen.recreate();
        // After recreation the fragment manager holds one fragment, so the restored list is not
        // added a second time.
        assertEquals(1, screen.get().getSupportFragmentManager().getFragments().size());
    }

    @Test
    public void contentsListChaptersAndFavouritesAndOpenTheReaderAtAnEntry() {
        MainActivity main = logIn(USER, PASSWORD);
        buyPackage(main, 0);
        ReadBookActivity contents = openContents(main, "2");
        assertEquals("شازده کوچولو", ((TextView) contents.findViewById(R.id.titleTextViewread)).getText().toString());
        RecyclerView index = contents.findViewById(R.id.recycler_view);
        // The index starts collapsed, with three top-level groups.
        assertEquals(3, index.getAdapter().getItemCount());

        // a chapter parcelled and restored, as saved state is, keeps its sections' pages
        Parcel parcel = Parcel.obtain();
        ((MainIndexAdapter) index.getAdapter()).getGroups().get(1).writeToParcel(parcel, 0);
        // The parcel is rewound to position 0 before it is read back; otherwise reading would
        // start after the written data.
        parcel.setDataPosition(0);
        IndexItem section = (IndexItem) ExpandableGroup.CREATOR.createFromParcel(parcel).getItems().get(0);
        assertEquals(5, (int) section.getPageNumber());
        // Both values are read through the restored item, so a lost field would fail here; the
        // names are used as the adapter defines them.
        assertEquals(4, (int) section.getfileName());

        // no favourites yet: a message instead of the list
        contents.findViewById(R.id.fabFav).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Favourites are shown through a snackbar-style message, found by shows, while the
        // favourites card stays hidden.
        assertTrue(shows(contents, contents.getString(R.string.empty_favorite)));
        assertEquals(View.GONE, contents.findViewById(R.id.favCardView).getVisibility());

        // a chapter opens to its sections, a section opens the reader at its page
        row(index, 1).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Expanding group 1 adds its one section: three groups plus one child gives four rows, and
        // the section sits at position 2.
        assertEquals(4, index.getAdapter().getItemCount());
        row(index, 2).performClick();
        Intent atEntry = shadowOf(contents).getNextStartedActivity();
        assertEquals(CurlRtlActivity.class.getName(), atEntry.getComponent().getClassName());
        // The reader is started with the entry's page in the "pageNumber" extra.
        assertEquals(4, atEntry.getIntExtra("pageNumber", 0));

        // a star set in the reader's page index lists the entry among the favourites
        CurlRtlActivity reader = Robolectric.buildActivity(CurlRtlActivity.class, atEntry).setup().get();
        reader.tabBar.setModelIndex(4, true);
        // Tapping the first row of the reader's page index stars that entry.
        row(reader.indexRecycler, 0).performClick();
        // a row tapped before its list has a listener changes nothing
        reader.indexRecycler.setAdapter(new IndexAdapter(reader, ((IndexAdapter) reader.indexRecycler.getAdapter()).items));
        row(reader.indexRecycler, 0).performClick();
        // Reopening favourites now shows the card with the one starred entry, and tapping it
        // restarts the reader at page 4.
        contents.findViewById(R.id.fabFav).performClick();
        RecyclerView favourites = contents.findViewById(R.id.favRecycler);
        assertEquals(View.VISIBLE, contents.findViewById(R.id.favCardView).getVisibility());
        assertEquals(1, favourites.getAdapter().getItemCount());
        row(favourites, 0).performClick();
        assertEquals(4, shadowOf(contents).getNextStartedActivity().getIntExtra("pageNumber", 0));
    }

    @Test
    public void searchInABookByTextAndByFieldsOpensTheReaderAtAResult() {
        ReadBookActivity contents = openContents(logIn(USER, PASSWORD), "1");
        contents.findViewById(R.id.fabSearch).performClick();
        BooksSearchActivity search = Robolectric.buildActivity(BooksSearchActivity.class,
                shadowOf(contents).getNextStartedActivity()).setup().get();
        RecyclerView results = search.findViewById(R.id.SearchRecycler);

        // The search view's text field is found among its direct children, then submitted through
        // the IME search action.
        EditText query = findEditText(search.findViewById(R.id.searchView));
        query.setText("خنزرپنزری");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, results.getAdapter().getItemCount());
        row(results, 0).performClick();
        Intent atResult = shadowOf(search).getNextStartedActivity();
        assertEquals(CurlRtlActivity.class.getName(), atResult.getComponent().getClassName());
        assertEquals(6, atResult.getIntExtra("pageNumber", 0));
        // A result from search opens the reader at its page and flags the intent with
        // "isFromSearch".
        assertTrue(atResult.getBooleanExtra("isFromSearch", false));

        // the field form: a word in the titles
        ((ViewGroup) search.findViewById(R.id.searchView)).getChildAt(0).performClick();
        assertEquals(View.VISIBLE, search.findViewById(R.id.transition).getVisibility());
        ((EditText) search.findViewById(R.id.titleET)).setText("بخش");
        // The title field's word matches two entries.
        search.findViewById(R.id.searchFab).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, results.getAdapter().getItemCount());
        query.setText("نیست");
        query.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // No idle is needed here: the empty-result layout is visible right after the action.
        assertEquals(View.VISIBLE, search.findViewById(R.id.noresLayout).getVisibility());

        // each query of the book's database closes its cursor
        List<Cursor> cursors = new ArrayList<>();
        DatabaseAdapter book = new DatabaseAdapter(new WeakReference<>(search), "d101");
        // The custom cursor factory records every cursor the database hands out. Swapping it into
        // the adapter's database routes each query through it.
        book.database = SQLiteDatabase.openDatabase(search.getDatabasePath("d101").getPath(), (db, driver, table, sql) -> {
            Cursor cursor = new SQLiteCursor(driver, table, sql);
            cursors.add(cursor);
            return cursor;
        }, SQLiteDatabase.OPEN_READONLY);
        book.getAllContent();
        book.getAllContentForPage(6);
        book.getAllContentForTwoPages(5, 6);
        book.getAllFavorite();
        book.getAllSearchResults("بخش");
        book.getSearchResults("", "بخش", "");
        book.database.close();
        // Six query methods were called and six cursors were recorded, one per call; each must be
        // closed afterwards.
        assertEquals(6, cursors.size());
        for (Cursor cursor : cursors)
            assertTrue(cursor.isClosed());
    }

    @Test
    public void contentsOfABookWithNoEditionOrAnEmptyDatabaseCloseWithOneMessage() throws IOException {
        // a book whose digital id marks it as having no readable edition
        MyBooks noEdition = new MyBooks();
        noEdition.Bookid = "3";
        // The "-" digital id is enough for the contents screen to finish with a single toast.
        noEdition.digitalBookid = "-";
        noEdition.save();
        assertTrue(contents("3").isFinishing());
        assertEquals(1, ShadowToast.shownToastCount());

        // a database file with no contents in it
        MyBooks empty = new MyBooks();
        empty.Bookid = "4";
        empty.digitalBookid = "d104";
        empty.save();
        File db = RuntimeEnvironment.getApplication().getDatabasePath("d104");
        // The parent directory is created first, because the databases folder may not exist yet.
        // createNewFile returns true only when it made a new, empty file.
        db.getParentFile().mkdirs();
        assertTrue(db.createNewFile());
        assertTrue(contents("4").isFinishing());
        // An existing but empty database is treated like a missing edition: the screen finishes
        // and shows its not-available message.
        assertEquals("کتاب در دسترس نیست", ShadowToast.getTextOfLatestToast());
    }

    // --- the setup the readers' tests share: a book bought and downloaded from the server

    /** Buys the e-book on its page (from credit when it has a price) and waits until its download ends. */
    static BookDetailFragment buy(MainActivity main, String bookId) {
        BookDetailFragment page = openBookPage(main, bookId);
        page.digitalActionButton.performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The buy dialog appears only for a priced book. The isShowing check skips a dialog left
        // over from an earlier purchase that getLatestDialog could still return.
        if (dialog instanceof BuyBookDialog && dialog.isShowing()) {
            dialog.findViewById(R.id.creditLayout).performClick();
            dialog.findViewById(R.id.okTXT).performClick();
        }
        // Both outcomes end the wait, so a download made to fail returns here as well;
        // twoFailedDownloads relies on this.
        waitFor(() -> status(bookId) == 2 || status(bookId) == 3);
        return page;
    }

    /** Buys and downloads the book, then opens its contents from its page. */
    static ReadBookActivity openContents(MainActivity main, String bookId) {
        BookDetailFragment page = buy(main, bookId);
        // Once the download is done, the same action button opens the contents, and the next
        // started activity is that screen.
        page.digitalActionButton.performClick();
        return Robolectric.buildActivity(ReadBookActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
    }

    private static ReadBookActivity contents(String bookId) {
        // The Bookid extra is set directly, skipping the book page, so books without a server copy
        // can be opened.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReadBookActivity.class).putExtra("Bookid", bookId);
        return Robolectric.buildActivity(ReadBookActivity.class, intent).setup().get();
    }

    private static MyBooks myBook(String bookId) {
        // Reads the single local MyBooks row for the id, freshly from the database, so the values
        // saved by the code under test are seen.
        return new Select().from(MyBooks.class).where("Bookid = ?", bookId).executeSingle();
    }

    static BookDetailFragment openBookPage(MainActivity main, String bookId) {
        BookDetailFragment page = BookPageTest.open(main, bookId);
        // The test waits until the button is bound, the book is known to exist and the fragment is
        // resumed; clicks made earlier would be lost.
        waitFor(() -> page.digitalActionButton != null && page.bookExists && page.isResumed());
        return page;
    }

    /** Whether a view on the activity's window shows the text (a snackbar, for instance). */
    static boolean shows(Activity activity, String text) {
        List<View> views = new ArrayList<>();
        views.add(activity.getWindow().getDecorView());
        // The list works as a breadth-first queue: children are appended while the index walks
        // forward, so the loop ends once every view has been visited.
        for (int i = 0; i < views.size(); i++) {
            View v = views.get(i);
            // isShown also requires every ancestor to be visible, so a hidden view with matching
            // text does not count.
            if (v instanceof TextView && ((TextView) v).getText().toString().equals(text) && v.isShown())
                return true;
            for (int c = 0; v instanceof ViewGroup && c < ((ViewGroup) v).getChildCount(); c++)
                views.add(((ViewGroup) v).getChildAt(c));
        }
        return false;
    }

    /**
     * Buys books 1 and 2 with both downloads failing, and returns what the notification of the
     * failed download opens: the downloads list.
     */
    private Intent twoFailedDownloads() {
        MainActivity main = logIn(USER, PASSWORD);
        buyPackage(main, 0);
        // The failure is armed before both purchases, so both downloads end at status 3.
        server.failNextDownloads(2);
        buy(main, "1");
        buy(main, "2");
        assertEquals(3, status("1"));
        assertEquals(3, status("2"));
        NotificationManager notifications = main.getSystemService(NotificationManager.class);
        // The saved intent inside notification 0's content PendingIntent is what a tap on that
        // notification would open.
        return shadowOf(shadowOf(notifications).getNotification(0).contentIntent).getSavedIntent();
    }

    private static com.dd.processbutton.iml.ActionProcessButton button(RecyclerView list, int position) {
        // Each downloads row holds its progress button under this id; its label and progress give
        // the row's state.
        return row(list, position).findViewById(R.id.processButton);
    }

    private static List<String> titles(MainActivity library) {
        RecyclerView list = library.findViewById(R.id.library_recycler);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getItemCount(); i++)
            titles.add(((TextView) row(list, i).findViewById(R.id.title)).getText().toString());
        return titles;
    }

    private static EditText findEditText(ViewGroup group) {
        // Only direct children are searched; null is returned when the group has none that is an
        // EditText.
        for (int i = 0; i < group.getChildCount(); i++)
            if (group.getChildAt(i) instanceof EditText)
                return (EditText) group.getChildAt(i);
        return null;
    }

    /** Runs the main looper's tasks one at a time until the condition holds. */
    private static void stepUntil(BooleanSupplier condition) {
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        // Allows 15 seconds; on timeout the assertion fails instead of looping forever.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertFalse("timed out stepping", System.currentTimeMillis() > end);
            // A pending task is run one at a time. Otherwise the loop sleeps 5 ms so that work on
            // other threads can post its result.
            if (!looper.isIdle())
                looper.runOneTask();
            else
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    // An interrupt while sleeping is turned into a test failure, since the helper
                    // cannot throw checked exceptions.
                    throw new AssertionError(e);
                }
        }
    }
}
