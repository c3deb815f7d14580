/*
 * Opens the app's book readers (CurlRtlActivity, ViewerActivity, DrawActivity and the sample
 * readers PdfReaderActivity and ENPdfReaderActivity) on books from the test book store. It checks
 * their tabs, page navigation, favourite pages, whiteboard and stored reading progress and page
 * count. With native graphics, draw renders a view into a bitmap and inked counts the pixels near
 * a colour, which tells a page that really shows text or a red stroke from an empty one. Book 1,
 * with digital id d101, is the one most tests buy and open, and myBook reads its MyBooks row.
 * Started activities are taken from the shadow with nextStarted and built by hand, and idle and
 * idleFor drain the main looper so posted work is done before assertions.
 */
package com.galteto.rayanbook;

import static com.galteto.rayanbook.LibraryTest.buy;
import static com.galteto.rayanbook.LibraryTest.openBookPage;
import static com.galteto.rayanbook.LibraryTest.openContents;
import static com.galteto.rayanbook.LibraryTest.shows;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ComponentCallbacks2;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.byox.drawview.views.DrawView;
import com.galteto.rayanbook.Activities.BooksSearchActivity;
import com.galteto.rayanbook.Activities.CurlRtlActivity;
import com.galteto.rayanbook.Activities.DrawActivity;
import com.galteto.rayanbook.Activities.ENPdfReaderActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.Activities.PdfReaderActivity;
import com.galteto.rayanbook.Activities.ViewerActivity;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.helper.SecurePreferences;
import com.galteto.rayanbook.helper.SessionManager;
import com.github.barteksc.pdfviewer.PDFView;
import com.jrummyapps.android.colorpicker.ColorPickerDialog;
import com.shockwave.pdfium.PdfDocument;

import bookstore.server.BookStoreServer;
import curl.CurlView;
import devlight.io.library.ntb.NavigationTabBar;
import host.AppHost;
import me.angrybyte.numberpicker.listener.OnValueChangeListener;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.ref.WeakReference;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;

/** Real drawing, so that what a reader shows can be looked at. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ReaderTest extends ServerTest {

    @Test
    public void curlReaderShowsPagesWithItsTabsAndSavesProgressOnBack() {
        CurlRtlActivity reader = openReader(logIn(USER, PASSWORD));
        // the PDF opened with its password; one page in portrait
        assertEquals(8, reader.pageCount);
        // View mode 1 here is set against 2 in landscape in the next test; more than 50 near-black
        // pixels in the rendered view mean page text was really drawn.
        assertEquals(1, reader.curlView.getViewMode());
        assertTrue(inked(draw(reader.curlView), Color.BLACK) > 50);

        // Tab 0 starts BooksSearchActivity.
        reader.tabBar.setModelIndex(0, true);
        assertEquals(BooksSearchActivity.class.getName(), nextStarted(reader).getComponent().getClassName());

        reader.tabBar.setModelIndex(1, true);
        assertEquals(View.VISIBLE, reader.numberPicker.getVisibility());
        // The picker counts pages from 1: value 5 names page 5 in the go-to text, and clicking it
        // moves the curl view to index 4.
        reader.onValueChanged(0, 5);
        assertEquals("برو به صفحه ۵", reader.navigationNumberText.getText().toString());
        reader.navigationNumberText.performClick();
        assertEquals(4, reader.curlView.getCurrentIndex());

        // The zoom view opened by tab 2 holds a single page, and selecting tab 2 again hides it,
        // so the tab toggles.
        reader.tabBar.setModelIndex(2, true);
        assertEquals(View.VISIBLE, reader.pdfView.getVisibility());
        assertEquals(1, reader.pdfView.getPageCount());
        reader.tabBar.setModelIndex(2, true);
        assertEquals(View.GONE, reader.pdfView.getVisibility());

        // the favourite index entries are empty until a star is set in the page index
        reader.tabBar.setModelIndex(3, true);
        // idle lets the favourites list load before the empty_favorite text is looked for.
        idle();
        assertTrue(shows(reader, reader.getString(R.string.empty_favorite)));
        reader.tabBar.setModelIndex(4, true);
        assertEquals(1, reader.indexRecycler.getAdapter().getItemCount());
        // Clicking the single index entry stars it. The view then moves to index 2, so clicking
        // the favourite row must jump back to index 4 rather than stay put.
        row(reader.indexRecycler, 0).performClick();
        reader.tabBar.setModelIndex(1, true);
        reader.onValueChanged(5, 3);
        reader.navigationNumberText.performClick();
        assertEquals(2, reader.curlView.getCurrentIndex());
        reader.tabBar.setModelIndex(3, true);
        assertEquals(View.VISIBLE, reader.favCard.getVisibility());
        assertEquals("۲ بخش دوم", ((TextView) row(reader.favRecycler, 0).findViewById(R.id.fav_title)).getText().toString());
        row(reader.favRecycler, 0).performClick();
        assertEquals(4, reader.curlView.getCurrentIndex());

        reader.tabBar.setModelIndex(6, true);
        assertEquals(View.VISIBLE, reader.settingsCard.getVisibility());
        // The sound switch on the settings tab writes its state straight to the session.
        reader.findViewById(R.id.soundSwitch).performClick();
        assertFalse(new SessionManager(new WeakReference<>(reader)).getSoundEnabled());

        // back closes the settings, then saves the page reached
        back(reader);
        back(reader);
        assertTrue(reader.isFinishing());
        // The stored reading progress is the curl index when the reader was left, 4 here.
        assertEquals(4, (int) myBook("d101").readingProgress);
    }

    @Test
    public void scrollReaderHasTheSameTabsAndSwitchesBackToCurl() {
        CurlRtlActivity curl = openReader(logIn(USER, PASSWORD));
        // Index 4 is set before switching, so that the scroll viewer can be checked to open on the
        // same page.
        curl.curlView.setCurrentIndex(4);
        curl.tabBar.setModelIndex(6, true);
        curl.findViewById(R.id.curlSwith).performClick();
        // idleFor gives the switch time to start ViewerActivity and, after building, gives the
        // viewer time to load the PDF; without it the page count is not ready.
        idleFor(600);
        ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, nextStarted(curl)).setup().get();
        idleFor(800);
        PDFView pdfView = viewer.findViewById(R.id.pdfView);
        NavigationTabBar tabBar = viewer.findViewById(R.id.ntb_horizontal);
        // The scroll viewer loads all 8 pages, unlike the one-page zoom view, and opens on page 4.
        assertEquals(8, pdfView.getPageCount());
        assertEquals(4, pdfView.getCurrentPage());

        // In the scroll viewer the tabs sit one lower than in the curl reader: 1 is favourites and
        // 2 the index.
        tabBar.setModelIndex(1, true);
        idle();
        assertTrue(shows(viewer, viewer.getString(R.string.empty_favorite)));
        tabBar.setModelIndex(2, true);
        row(viewer.findViewById(R.id.indexRecycler), 0).performClick();
        // Jumping to page 0 first makes the favourite click prove that it moves to page 4.
        pdfView.jumpTo(0, false);
        tabBar.setModelIndex(1, true);
        row(viewer.findViewById(R.id.favRecycler), 0).performClick();
        assertEquals(4, pdfView.getCurrentPage());

        tabBar.setModelIndex(0, true);
        assertEquals(BooksSearchActivity.class.getName(), nextStarted(viewer).getComponent().getClassName());
        // Tab 4 hands back to the curl reader with an intent and finishes the viewer.
        tabBar.setModelIndex(4, true);
        Intent toCurl = nextStarted(viewer);
        assertTrue(viewer.isFinishing());

        // back in the curl reader at that page, two pages side by side in landscape
        RuntimeEnvironment.setQualifiers("+land");
        CurlRtlActivity again = Robolectric.buildActivity(CurlRtlActivity.class, toCurl).setup().get();
        assertEquals(4, again.curlView.getCurrentIndex());
        // In landscape the view mode is 2, two pages side by side, and the page is still drawn.
        assertEquals(2, again.curlView.getViewMode());
        assertTrue(inked(draw(again.curlView), Color.BLACK) > 50);
    }

    @Test
    public void whiteboardDrawsUndoesAndSavesWhatTheReaderThenShows() {
        CurlRtlActivity reader = openReader(logIn(USER, PASSWORD));
        // Tab 5 finishes the reader and starts DrawActivity.
        reader.tabBar.setModelIndex(5, true);
        assertTrue(reader.isFinishing());
        DrawActivity board = Robolectric.buildActivity(DrawActivity.class, nextStarted(reader)).setup().get();
        DrawView drawView = board.findViewById(R.id.draw_view);

        NavigationTabBar tabs = board.findViewById(R.id.ntb_horizontal_draw);
        tabs.setModelIndex(0, true);
        // the colour tab opens the picker, whose presets follow its starting black: red tapped, then Select
        tabs.setModelIndex(3, true);
        idle();
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        GridView presets = picker.findViewById(R.id.gridView);
        // Preset 1 in the grid is clicked and confirmed with the positive button; idle lets the
        // dialog close and the colour apply.
        presets.getChildAt(1).findViewById(R.id.cpv_color_panel_view).performClick();
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        ((SeekBar) board.findViewById(R.id.strokeSeek)).setProgress(12);
        // After the stroke width is set through the seek bar to 12, a stroke at height 20 colours
        // the middle pixel exactly with MATERIAL_COLORS[0], which redAt reads as red.
        stroke(drawView, 20);
        assertEquals(ColorPickerDialog.MATERIAL_COLORS[0], draw(drawView).getPixel(drawView.getWidth() / 2, 20));
        assertEquals(1, redAt(drawView, 20));
        // Undo clears that stroke, so redAt reads 0. A second stroke at height 60 is kept and
        // saved with done.
        board.findViewById(R.id.undo).performClick();
        assertEquals(0, redAt(drawView, 20));
        stroke(drawView, 60);
        board.findViewById(R.id.done).performClick();

        // Done starts the curl reader again on pageNumber 0, the page drawn on, and writes 0.png
        // under d101 in the storage path. The reopened reader shows more than 20 red pixels, so
        // the drawing is laid over the page.
        Intent again = nextStarted(board);
        assertEquals(0, again.getIntExtra("pageNumber", -1));
        String storage = new SessionManager(new WeakReference<>(board)).getStoragePath();
        assertTrue(new File(storage + "/d101/0.png").exists());
        CurlRtlActivity shown = Robolectric.buildActivity(CurlRtlActivity.class, again).setup().get();
        assertTrue(inked(draw(shown.curlView), Color.RED) > 20);
    }

    @Test
    public void samplesOpenInTheirReadersFromTheBookPage() throws Exception {
        // the catalogue with book 4 in English
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/catalog.json")), UTF_8));
        // Index 3 is the fourth book, so setting its lang to en makes book 4 the English one.
        catalog.getJSONArray("books").getJSONObject(3).put("lang", "en");
        Path file = Files.createTempFile("catalog", ".json");
        Files.write(file, catalog.toString().getBytes(UTF_8));
        // The server is restarted on port 0 with the changed catalogue file, and AppHost is
        // prepared with the new server before the app talks to it.
        server.stop();
        server = BookStoreServer.start(0, file);
        AppHost.prepare(server);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openMain(2);
        // The sample is fetched before the reader starts, so waitFor peeks, without removing
        // anything, until an activity has been started.
        openBookPage(main, "1").demoButtonText.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        // Book 1 opens its sample in PdfReaderActivity and the English book 4 in
        // ENPdfReaderActivity; each sample has 3 pages and is really drawn.
        PdfReaderActivity persian = Robolectric.buildActivity(PdfReaderActivity.class, nextStarted(main)).setup().get();
        assertFalse(persian.isFinishing());
        assertEquals(3, persian.pageCount);
        assertTrue(inked(draw(persian.curlView), Color.BLACK) > 50);

        openBookPage(main, "4").demoButtonText.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        ENPdfReaderActivity english = Robolectric.buildActivity(ENPdfReaderActivity.class, nextStarted(main)).setup().get();
        assertFalse(english.isFinishing());
        assertEquals(3, english.pageCount);
        assertTrue(inked(draw(english.curlView), Color.BLACK) > 50);
    }

    @Test
    public void readerRefusesABookNotOwnedOrWithAWrongPasswordOrAMissingFile() {
        MainActivity main = logIn(USER, PASSWORD);
        buy(main, "1");

        // not owned: the file is there but no book row (as after a sync that no longer lists it)
        MyBooks book = myBook("d101");
        book.delete();
        // Without a book row, the reader shows a dialog whose text starts with the expected
        // phrase; its negative button finishes the reader, and startedSync finds a sync started.
        CurlRtlActivity notOwned = Robolectric.buildActivity(CurlRtlActivity.class, reading("d101")).setup().get();
        MaterialDialog dialog = (MaterialDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.getContentView().getText().toString().startsWith("کتاب یافت نشد"));
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        assertTrue(notOwned.isFinishing());
        assertNotNull(startedSync());
        // left with its dialog up, it stops without a crash
        Robolectric.buildActivity(CurlRtlActivity.class, reading("d101")).setup().pause().stop().saveInstanceState(new Bundle());

        // a book row whose ids do not give the file's password
        book = new MyBooks();
        // Bookid 2 paired with d101 gives the wrong password for the file. pageCount -1 is the
        // value the page-count test uses to make a reader count again, and the reader here
        // finishes with pageCount 0.
        book.Bookid = "2";
        book.digitalBookid = "d101";
        book.readingProgress = 0;
        book.pageCount = -1;
        book.save();
        CurlRtlActivity wrongPassword = Robolectric.buildActivity(CurlRtlActivity.class, reading("d101")).setup().get();
        assertTrue(wrongPassword.isFinishing());
        assertEquals(0, wrongPassword.pageCount);

        // With Bookid set back to 1 the password fits, so the deleted file is the only fault left;
        // the reader finishes and its dialog contains the expected phrase.
        book.Bookid = "1";
        book.save();
        String storage = new SessionManager(new WeakReference<>(main)).getStoragePath();
        new File(storage + "/d101/d101.pdf").delete();
        CurlRtlActivity missing = Robolectric.buildActivity(CurlRtlActivity.class, reading("d101")).setup().get();
        assertTrue(missing.isFinishing());
        assertTrue(((MaterialDialog) ShadowDialog.getLatestDialog()).getContentView().getText().toString()
                .contains("مجددا بارگذاری"));
    }

    @Test
    public void readersOpenTheBookOnceAndStoreItsPageCount() {
        buy(logIn(USER, PASSWORD), "1");
        // Only create runs at first, so the document opened there can be compared with the one
        // held after start and resume: the same object means the file is opened once.
        ActivityController<CurlRtlActivity> curl = Robolectric.buildActivity(CurlRtlActivity.class, reading("d101")).create();
        PdfDocument opened = curl.get().pdfDocument;
        assertSame(opened, curl.start().resume().get().pdfDocument);
        assertEquals(8, (int) myBook("d101").pageCount);

        MyBooks book = myBook("d101");
        // With pageCount reset to -1, ViewerActivity must store 8 again within 200 ms of being set
        // up.
        book.pageCount = -1;
        book.save();
        Robolectric.buildActivity(ViewerActivity.class, reading("d101").setClass(curl.get(), ViewerActivity.class)).setup();
        idleFor(200);
        assertEquals(8, (int) myBook("d101").pageCount);
    }

    @Test
    public void favouritePagesDeletedInTheSimpleReadersStayDeleted() {
        buy(logIn(USER, PASSWORD), "1");
        // the list of favourite pages comes one tab later with the search tab (simpleDB)
        for (boolean withDb : new boolean[]{false, true}) {
            // With simpleDB the favourites come one tab later: 4 instead of 3 in the curl reader,
            // and 2 instead of 1 in the viewer below. Each pass calls favourites, which sets the
            // pages back to 2-5 before deleting.
            CurlRtlActivity curl = Robolectric.buildActivity(CurlRtlActivity.class, favourites(withDb)).setup().get();
            curl.tabBar.setModelIndex(withDb ? 4 : 3, true);
            deleteFirstFavourite(curl.favRecycler, withDb);
        }
        for (boolean withDb : new boolean[]{false, true}) {
            Intent intent = favourites(withDb).setClass(RuntimeEnvironment.getApplication(), ViewerActivity.class);
            ViewerActivity viewer = Robolectric.buildActivity(ViewerActivity.class, intent).setup().get();
            idleFor(800);
            ((NavigationTabBar) viewer.findViewById(R.id.ntb_horizontal)).setModelIndex(withDb ? 2 : 1, true);
            deleteFirstFavourite(viewer.findViewById(R.id.favRecycler), withDb);
        }
    }

    @Test
    public void sampleReadersGoToThePickedPageAndZoomIntoItAlone() {
        Intent sample = sample();
        // Only create runs at first, so the pdfDocument can be compared after the rest of the
        // lifecycle, including postCreate and visible.
        ActivityController<PdfReaderActivity> persian = Robolectric.buildActivity(PdfReaderActivity.class, sample).create();
        PdfDocument opened = persian.get().pdfDocument;
        PdfReaderActivity p = persian.start().postCreate(null).resume().visible().get();
        assertSame(opened, p.pdfDocument);
        pickPageTwoAndZoom(p, p.curlView, p.pageNumberText, p.tabBar, p.pdfView);

        // setClass changes sample itself, so the same intent, with its file, now targets
        // ENPdfReaderActivity.
        ActivityController<ENPdfReaderActivity> english = Robolectric.buildActivity(ENPdfReaderActivity.class, sample.setClass(p, ENPdfReaderActivity.class)).create();
        opened = english.get().pdfDocument;
        ENPdfReaderActivity e = english.start().postCreate(null).resume().visible().get();
        assertSame(opened, e.pdfDocument);
        pickPageTwoAndZoom(e, e.curlView, e.pageNumberText, e.navigationTabBar, e.pdfView);
    }

    @Test
    public void sampleReadersCloseWithoutAFileAndKeepTheirPageWhenLeft() {
        Intent sample = sample();
        Application app = RuntimeEnvironment.getApplication();
        // An intent without a file finishes PdfReaderActivity at once.
        assertTrue(Robolectric.buildActivity(PdfReaderActivity.class, new Intent(app, PdfReaderActivity.class)).setup().get().isFinishing());
        // a shared file that cannot be copied
        Intent shared = new Intent(app, ENPdfReaderActivity.class).setDataAndType(Uri.parse("content://nowhere/book.pdf"), "application/pdf");
        assertTrue(Robolectric.buildActivity(ENPdfReaderActivity.class, shared).setup().get().isFinishing());

        // in scroll mode the page read stays when the user leaves the app
        SecurePreferences preferences = SecurePreferences.getInstance(app, "RayanBook");
        // curlEnabled false in the RayanBook preferences opens both sample readers in scroll mode.
        preferences.putBoolean("curlEnabled", false);
        preferences.commit();
        PdfReaderActivity persian = Robolectric.buildActivity(PdfReaderActivity.class, sample).setup().get();
        persian.pdfView.jumpTo(2, false);
        // TRIM_MEMORY_UI_HIDDEN is what the activity gets when the user leaves; after idle the
        // scroll view is still on page 2.
        persian.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        assertEquals(2, persian.pdfView.getCurrentPage());
        ENPdfReaderActivity english = Robolectric.buildActivity(ENPdfReaderActivity.class, sample.setClass(app, ENPdfReaderActivity.class)).setup().get();
        english.pdfView.jumpTo(2, false);
        english.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
        idle();
        assertEquals(2, english.pdfView.getCurrentPage());
    }

    /** Book 1 bought and downloaded, opened from its contents with the read button. */
    private static CurlRtlActivity openReader(MainActivity main) {
        // The read button in the book's contents starts the curl reader, which is then built from
        // that intent.
        Activity contents = openContents(main, "1");
        contents.findViewById(R.id.fabRead).performClick();
        return Robolectric.buildActivity(CurlRtlActivity.class, nextStarted(contents)).setup().get();
    }

    private static Intent reading(String digitalBookId) {
        // Only the digitalBookid extra is set; each reader finds its MyBooks row through it.
        return new Intent(RuntimeEnvironment.getApplication(), CurlRtlActivity.class).putExtra("digitalBookid", digitalBookId);
    }

    /** The simple reader's intent for book 1, whose favourite pages are set to 2 and 5 (indices). */
    private static Intent favourites(boolean withDb) {
        MyBooks book = myBook("d101");
        // Writing the favourite pages on every call resets them, so each loop pass in the
        // favourites test starts from the same two pages.
        book.favoritePages = "2-5";
        book.save();
        // The simple extra selects the simple reader, and simpleDB moves the favourites one tab
        // later.
        return reading("d101").putExtra("simple", true).putExtra("simpleDB", withDb);
    }

    /** Deletes the first page of the shown list as the user does, with a long press and yes. */
    private static void deleteFirstFavourite(RecyclerView list, boolean withDb) {
        row(list, 0).performLongClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        // Deleting page 2 leaves 5 in the row. The message carries the simpleDB flag, so a failure
        // shows which pass broke.
        assertEquals("simpleDB " + withDb, "5", myBook("d101").favoritePages);
    }

    /** The sample of book 1 as its page opens it, in PdfReaderActivity (3 pages, no password). */
    private static Intent sample() {
        // The main screen is opened on tab 2 with storage permission granted; waitFor peeks until
        // the demo button has started the reader, whose intent is then removed and returned.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = openMain(2);
        openBookPage(main, "1").demoButtonText.performClick();
        waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return nextStarted(main);
    }

    /** The picker counts pages from 1, so page 2 is index 1; in portrait the zoom shows that page alone. */
    private static void pickPageTwoAndZoom(OnValueChangeListener reader, CurlView curl, TextView goTo, NavigationTabBar tabs, PDFView zoom) {
        reader.onValueChanged(0, 2);
        goTo.performClick();
        assertEquals(1, curl.getCurrentIndex());
        // Tab 1 opens the zoom view for the current page only, so it holds 1 page.
        tabs.setModelIndex(1, true);
        assertEquals(View.VISIBLE, zoom.getVisibility());
        assertEquals(1, zoom.getPageCount());
    }

    private static Intent nextStarted(Activity activity) {
        // getNextStartedActivity removes the intent it returns, so a second call gives the next
        // one, or null; waits use peekNextStartedActivity to leave it in place.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static MyBooks myBook(String digitalBookId) {
        // executeSingle gives null when no row has the id.
        return new Select().from(MyBooks.class).where("digitalBookid = ?", digitalBookId).executeSingle();
    }

    private static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private static void back(Activity activity) {
        // Only the key-down event is sent; the 2 seconds of idling let the posted closing and
        // saving finish before the caller checks.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        idleFor(2000);
    }

    private static Bitmap draw(View view) {
        // The bitmap takes the view's current size, so the view must already be laid out:
        // createBitmap rejects a zero width or height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    /** How many opaque pixels are close to the colour. */
    private static int inked(Bitmap bitmap, int colour) {
        int count = 0;
        for (int x = 0; x < bitmap.getWidth(); x++)
            for (int y = 0; y < bitmap.getHeight(); y++) {
                int p = bitmap.getPixel(x, y);
                // A pixel counts only when fully opaque and each channel lies within 100 of the
                // colour's. For Color.RED, a pixel of 200, 50, 50 counts, while 150, 0, 0 does
                // not, since its red is 105 away.
                if (Color.alpha(p) == 255 && Math.abs(Color.red(p) - Color.red(colour)) < 100
                        && Math.abs(Color.green(p) - Color.green(colour)) < 100 && Math.abs(Color.blue(p) - Color.blue(colour)) < 100)
                    count++;
            }
        return count;
    }

    /** A horizontal stroke across the view at height y. */
    private static void stroke(View view, int y) {
        // Three events share one down time, 10 ms apart, running from x 10 through the middle to
        // 10 short of the right edge, so the stroke crosses the middle column.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, view.getWidth() / 2f, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, view.getWidth() - 10, y, 0));
    }

    /** 1 when the middle of the row at height y is red. */
    private static int redAt(View view, int y) {
        int p = draw(view).getPixel(view.getWidth() / 2, y);
        // Red means a red channel above 200 with green below 80, read in the middle column at
        // height y.
        return Color.red(p) > 200 && Color.green(p) < 80 ? 1 : 0;
    }
}
