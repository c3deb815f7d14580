/*
 * Exercises MainActivity's showcase, category, book list, search and publisher screens under
 * Robolectric against a local BookStoreServer that serves a catalogue JSON file, checking stored
 * tables, shown rows and the fragments that taps push. Replies arrive on network and AsyncTask
 * threads, so tests poll with waitFor, while count, settle and rowTexts idle the main looper so
 * that results reach the views. withCatalog and withExtraBooks rewrite the catalogue, restart the
 * server on a free port and call AppHost.prepare again; each test calls them before opening the
 * activity. The static helpers are shared with BrowseErrorsTest.
 */
package com.galteto.rayanbook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.Book;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.MainCatTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.DBOs.PublishersTable;
import com.galteto.rayanbook.DBOs.SubCatTable;
import com.galteto.rayanbook.DBOs.TeachersTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.DBOs.VitrinTable;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.fragments.BookDetailFragment;
import com.galteto.rayanbook.fragments.BookListFragment;
import com.galteto.rayanbook.fragments.CatsFragment;
import com.galteto.rayanbook.fragments.PubInfoFragment;
import com.galteto.rayanbook.fragments.VitrinFragment;
import com.galteto.rayanbook.helper.SessionManager;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import bookstore.server.BookStoreServer;
import host.AppHost;

/** The browsing jobs (issue 7) against the server stand-in. Error branches: BrowseErrorsTest. */
public class BrowseTest extends ServerTest {

    @Test
    public void initialDataIsStoredLocally() {
        // The e-book flag is cleared first, so the wait below can see the start-up reply set it
        // again.
        SessionManager session = new SessionManager(new WeakReference<>(RuntimeEnvironment.getApplication()));
        session.setEbookEnabled(false);
        openMain(2);
        waitFor(() -> new Select().from(TeachersTable.class).execute().size() == 1 && session.getEbookEnabled()
                && !session.getSuggestionsList().isEmpty());
        // The suggestions are stored as one string joined by "-", which is why four search chips
        // show later.
        assertEquals("حافظ-شازده کوچولو-ریاضیات-برنامه نویسی", session.getSuggestionsList());
        MainCatTable literature = new Select().from(MainCatTable.class).where("mid = ?", "1").executeSingle();
        assertEquals("ادبیات", literature.title);
        // Category mid 1 stores its book count, shown later as the "۳" beside its title.
        assertEquals(3, literature.totalbooks);
        assertEquals(2, new Select().from(SubCatTable.class).where("maincatid = ?", "1").execute().size());
        assertEquals(2, new Select().from(PublishersTable.class).execute().size());
    }

    @Test
    public void showcaseBuildsRowsFollowsLinksAndRefreshes() throws Exception {
        CartTable inCart = new CartTable();
        inCart.Bookid = "3";
        // A cart row saved before the activity opens makes the cart badge read one, written in
        // Persian digits.
        inCart.save();
        MainActivity main = openMain(2);
        waitFor(() -> rows(main).getChildCount() > 0);
        assertEquals("۱", text(main, R.id.cart_count));
        assertEquals(6, new Select().from(VitrinTable.class).execute().size());
        Book book = new Select().from(Book.class).where("Bookid = ?", "2").executeSingle();
        // Cover addresses are stored as absolute URLs on the server, with the book id and size as
        // query parameters.
        assertEquals(server.baseUrl() + "cover?bookid=2&fillit=220x309", book.coverUrl);
        SwipyRefreshLayout refresh = view(main, R.id.vitrin_refresh);
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
        // Two requests: the one at start-up and the one from the pull.
        assertEquals(2, requests("vitrin.json"));

        // A book row: header, then the books; a book opens its page, the header its list.
        assertEquals("تازه ها", ((TextView) rows(main).getChildAt(1).findViewById(R.id.title)).getText().toString());
        // The first nested RecyclerView is the first book row; position 1 in it is book 2.
        RecyclerView row = nth(rows(main), RecyclerView.class, 0);
        assertEquals(4, row.getAdapter().getItemCount());
        tap(row, 1);
        assertEquals("2", top(main, BookDetailFragment.class).getArguments().getString("Bookid"));
        main.onBackPressed();
        // Child 1 of the showcase is that row's header, which opens the list of the showcase entry
        // instead of a book.
        rows(main).getChildAt(1).performClick();
        assertEquals("2", top(main, BookListFragment.class).getArguments().getString("vitrinid"));
        main.onBackPressed();

        // Banners link to a book (not bought), a list or the web.
        nth(rows(main), ImageView.class, 0).performClick();
        // A banner opens its book with buybook false, so viewing never buys it.
        assertFalse(top(main, BookDetailFragment.class).getArguments().getBoolean("buybook"));
        main.onBackPressed();
        ViewGroup rows = rows(main);
        // The second-to-last row is a banner to a list and the last one is a banner to a web page.
        rows.getChildAt(rows.getChildCount() - 2).performClick();
        assertEquals("2", top(main, BookListFragment.class).getArguments().getString("vitrinid"));
        main.onBackPressed();
        rows(main).getChildAt(rows(main).getChildCount() - 1).performClick();
        Intent web = shadowOf(main).getNextStartedActivity();
        assertEquals("http://bookstore.example/news", web.getDataString());

        // An html row: its page calls app.linkto on a WebView thread.
        WebView html = nth(rows(main), WebView.class, 0);
        assertTrue(shadowOf(html).getLastLoadDataWithBaseURL().data.contains("app.linkto('vitrinid:4')"));
        VitrinFragment.WebViewJavaScriptInterface app = (VitrinFragment.WebViewJavaScriptInterface) shadowOf(html).getJavascriptInterface("app");
        // linkto is called from a separate thread, as a WebView's JavaScript bridge does, and
        // joined before the check.
        Thread bridge = new Thread(() -> app.linkto("vitrinid:4"));
        bridge.start();
        bridge.join();
        // The push reaches the main thread only after the looper runs it, so the test polls for
        // the new fragment.
        waitFor(() -> main.navController.getCurrentFrag() instanceof BookListFragment);
        assertEquals("4", top(main, BookListFragment.class).getArguments().getString("vitrinid"));
        main.onBackPressed();

        view(main, R.id.cart).performClick();
        assertEquals(CartActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void categoriesLeadToSubCategoriesPublishersTeachersAndPamphlets() throws Exception {
        MainActivity main = openMain(2);
        // One teacher row means the start-up data is stored, and the categories tab reads from it.
        waitFor(() -> new Select().from(TeachersTable.class).execute().size() == 1);
        main.tabLayout.getTabAt(1).select();
        assertEquals("ادبیات ۳|علمی و دانشگاهی ۲", rowTexts(view(main, R.id.catsRecycler)));
        SwipyRefreshLayout refresh = view(main, R.id.cats_refresh);
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
        // cat.json twice: once at start-up, once for the pull.
        assertEquals(2, requests("cat.json"));

        tap(view(main, R.id.catsRecycler), 0);
        assertEquals("دسته ها > ادبیات", text(main, R.id.toolbar_title));
        // A category's list starts with an "all books" row, so position 1 below is its first real
        // subcategory.
        assertEquals("همه کتاب های ادبیات ۳|رمان ۲|شعر ۱", rowTexts(view(main, R.id.catsRecycler)));
        tap(view(main, R.id.catsRecycler), 1);
        waitFor(() -> count(main, R.id.books_recycler) == 2);
        assertEquals("ادبیات > رمان", text(main, R.id.toolbar_title));
        main.onBackPressed();
        // Two backs: from the book list to the subcategories, then to the top categories.
        main.onBackPressed();

        view(main, R.id.publisher_layout).performClick();
        assertEquals("ققنوس ۳|نشر دانشگاهی ۲", rowTexts(view(main, R.id.catsRecycler)));
        tap(view(main, R.id.catsRecycler), 1);
        waitFor(() -> count(main, R.id.books_recycler) == 2);
        assertEquals("کتاب های نشر دانشگاهی", text(main, R.id.toolbar_title));
        main.onBackPressed();
        main.onBackPressed();

        view(main, R.id.teacher_layout).performClick();
        assertEquals("دکتر علی رضایی ۱", rowTexts(view(main, R.id.catsRecycler)));
        // A single back, since the teacher list was not left for a deeper screen.
        main.onBackPressed();

        view(main, R.id.jozve_layout).performClick();
        waitFor(() -> count(main, R.id.books_recycler) == 1);
        assertEquals("جزوات دانشگاهی", text(main, R.id.toolbar_title));
        assertEquals("جزوه ریاضیات عمومی ۱", title(view(main, R.id.books_recycler), 0));
    }

    @Test
    public void bookListPagesFiltersSortsSwitchesAndOpensABook() throws Exception {
        // 55 extra books plus the 3 already in category 1 give the 58 reached after scrolling: a
        // first page of 50, then 8.
        withExtraBooks(55);
        MainActivity main = openMain(2);
        RecyclerView books = literature(main);
        assertEquals(View.GONE, view(main, R.id.loadingLayout).getVisibility());
        assertEquals(View.GONE, view(main, R.id.retryLayout).getVisibility());
        // Free e-book: the "free" badge; no original price: no discount badge.
        assertNotNull(((ImageView) books.getChildAt(0).findViewById(R.id.freeIcon)).getDrawable());
        assertNull(((ImageView) books.getChildAt(2).findViewById(R.id.freeIcon)).getDrawable());
        books.scrollBy(0, 100000);
        waitFor(() -> count(books) == 58);

        // Filter: e-books only; sort: most expensive first.
        filter(main, 2);
        waitFor(() -> count(books) == 2);
        assertEquals("بوف کور", title(books, 0));
        view(main, R.id.sort_clicker).performClick();
        MaterialDialog sort = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The dialog's list has children only after the looper idles; without it getChildAt(3)
        // would be null.
        shadowOf(Looper.getMainLooper()).idle();
        ((ViewGroup) sort.getRecyclerView()).getChildAt(3).performClick();
        waitFor(() -> count(books) == 2 && title(books, 0).equals("شازده کوچولو"));

        // Grid cells, then detailed rows with prices; the free e-book shows "free".
        assertNull(books.getChildAt(0).findViewById(R.id.rating));
        view(main, R.id.view_type_image).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Prices use Persian digits with thousands separators and the currency word.
        assertEquals("۸۰,۰۰۰ ریال", ((TextView) books.getChildAt(0).findViewById(R.id.digital_price)).getText().toString());
        assertEquals("۱۸۰,۰۰۰ ریال", ((TextView) books.getChildAt(0).findViewById(R.id.physical_price0)).getText().toString());
        assertEquals("رایگان", ((TextView) books.getChildAt(1).findViewById(R.id.digital_price)).getText().toString());

        // Tapping a book opens its page.
        tap(books, 0);
        assertEquals("2", top(main, BookDetailFragment.class).getArguments().getString("Bookid"));
    }

    @Test
    public void aBookOpenedFromAListIsNotBought() throws Exception {
        MainActivity main = logIn(USER, PASSWORD);
        // Buying package 0 first gives the user a credit that a stray purchase would lower.
        buyPackage(main, 0);
        push(main, new BookListFragment(), "main_cat_id", "1", "sub_cat_id", "-1");
        RecyclerView books = view(main, R.id.books_recycler);
        waitFor(() -> count(books) == 3);
        tap(books, 0);
        BookDetailFragment page = top(main, BookDetailFragment.class);
        waitFor(() -> page.getView() != null && page.getView().findViewById(R.id.titleTextView).getVisibility() == View.VISIBLE);
        // The sleep and idle give any stray buy request time to go out, since waitFor cannot wait
        // for something that must not happen.
        Thread.sleep(500);
        idle();
        assertEquals(0, requests("status=buyitem"));
        // The credit is unchanged and no MyBooks row exists for the opened book.
        assertEquals("100000", new Select().from(User_Table.class).<User_Table>executeSingle().credit);
        assertNull(new Select().from(MyBooks.class).where("Bookid = ?", page.getArguments().getString("Bookid")).executeSingle());
    }

    @Test
    public void searchShowsSuggestionsPagesAndFollowsTheSpellingSuggestion() throws Exception {
        withExtraBooks(55);
        MainActivity main = openMain(2);
        waitFor(() -> !new SessionManager(new WeakReference<>(main)).getSuggestionsList().isEmpty());
        main.tabLayout.getTabAt(3).select();
        LinearLayout chips = view(main, R.id.suggestions_container);
        // Four chips, one per suggestion in the stored list.
        assertEquals(4, chips.getChildCount());
        RecyclerView results = view(main, R.id.search_recylcer);
        chips.getChildAt(0).performClick();
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        assertEquals("دیوان حافظ", title(results, 0));

        search(main, "نمونه");
        // The query matches the 55 extra books: a first page of 50, and scrolling loads the last
        // 5.
        waitFor(() -> results.getAdapter().getItemCount() == 50);
        results.scrollBy(0, 100000);
        waitFor(() -> results.getAdapter().getItemCount() == 55);

        // No hit: the spelling suggestion is put in the box and searched.
        search(main, "حافض");
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        assertEquals("حافظ", ((EditText) view(main, R.id.search_et)).getText().toString());
        tap(results, 0);
        assertEquals("3", top(main, BookDetailFragment.class).getArguments().getString("Bookid"));
    }

    @Test
    public void publisherPageShowsDetailsAndItsBooks() throws Exception {
        // A fourth publisher whose values all hold hyphens, to check that only a lone "-" counts
        // as missing.
        withCatalog(catalog -> catalog.getJSONArray("publishers").put(new JSONObject().put("id", "3-1")
                .put("title", "نو-آوران").put("descript", "کتاب های کودک - نوجوان").put("logo", true)
                .put("fullname", "سارا احمدی-نژاد").put("tel", "021-66408650").put("fax", "021-66408651")
                .put("email", "info@no-avaran.example").put("website", "http://no-avaran.example")
                .put("address", "تهران، پلاک ۱۲-۱۴")));
        MainActivity main = openMain(2);
        push(main, new PubInfoFragment(), "publisherId", "1");
        settle();
        waitFor(() -> view(main, R.id.loading).getVisibility() == View.GONE);
        assertEquals("انتشارات ققنوس", text(main, R.id.pubـname));
        assertEquals("مدیر: امیر حسینی", text(main, R.id.modir_txt));
        // The phone is shown in Persian digits while the fax keeps Latin digits, and the
        // description gets a trailing newline.
        assertEquals("۰۲۱۶۶۴۰۸۶۴۰", text(main, R.id.phone_txt));
        assertEquals("02166408641", text(main, R.id.fax_txt));
        assertEquals("تهران، خیابان انقلاب، پلاک ۱۲", text(main, R.id.address_txt));
        assertEquals("ناشر کتاب های ادبی و رمان از سال ۱۳۶۸\n", text(main, R.id.descripTxt));
        assertEquals("۳ کتاب", text(main, R.id.books_txt));
        assertEquals(View.VISIBLE, view(main, R.id.logo).getVisibility());

        view(main, R.id.email_layout).performClick();
        // The e-mail row starts a chooser, and EXTRA_INTENT holds the send intent inside it.
        Intent email = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("info@ghoghnoos.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        view(main, R.id.website_layout).performClick();
        assertEquals("http://ghoghnoos.example", shadowOf(main).getNextStartedActivity().getDataString());

        view(main, R.id.books_layout).performClick();
        RecyclerView results = view(main, R.id.search_recylcer);
        // The books row opens search limited to this publisher, with its three books.
        waitFor(() -> results.getAdapter().getItemCount() == 3);
        assertEquals("جستجو در انتشارات ققنوس", ((EditText) view(main, R.id.search_et)).getHint().toString());

        // a publisher without e-mail: its row starts nothing
        push(main, new PubInfoFragment(), "publisherId", "2");
        settle();
        // Publisher 2 has no e-mail, shown as "-"; the wait also checks that the new page, not the
        // previous one, is on screen.
        waitFor(() -> view(main, R.id.loading).getVisibility() == View.GONE && "-".equals(text(main, R.id.info_email)));
        view(main, R.id.email_layout).performClick();
        assertNull(shadowOf(main).getNextStartedActivity());

        // Values holding a hyphen are shown as they are; only "-" stands for none.
        push(main, new PubInfoFragment(), "publisherId", "3-1");
        settle();
        waitFor(() -> view(main, R.id.loading).getVisibility() == View.GONE);
        assertEquals("انتشارات نو-آوران|مدیر: سارا احمدی-نژاد|۰۲۱-۶۶۴۰۸۶۵۰|021-66408651|info@no-avaran.example|تهران، پلاک ۱۲-۱۴|کتاب های کودک - نوجوان\n",
                String.join("|", text(main, R.id.pubـname), text(main, R.id.modir_txt), text(main, R.id.phone_txt), text(main, R.id.fax_txt),
                        text(main, R.id.info_email), text(main, R.id.address_txt), text(main, R.id.descripTxt)));
        assertEquals(View.VISIBLE, view(main, R.id.logo).getVisibility());
        view(main, R.id.website_layout).performClick();
        assertEquals("http://no-avaran.example", shadowOf(main).getNextStartedActivity().getDataString());
    }

    @Test
    public void aPullOnAPublisherListKeepsItsRows() throws Exception {
        MainActivity main = openMain(2);
        waitFor(() -> new Select().from(TeachersTable.class).execute().size() == 1);
        main.tabLayout.getTabAt(1).select();
        view(main, R.id.publisher_layout).performClick();
        SwipyRefreshLayout refresh = view(main, R.id.cats_refresh);
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("ققنوس ۳|نشر دانشگاهی ۲", rowTexts(view(main, R.id.catsRecycler)));
        tap(view(main, R.id.catsRecycler), 1);
        waitFor(() -> count(main, R.id.books_recycler) == 2);
        assertEquals("کتاب های نشر دانشگاهی", text(main, R.id.toolbar_title));
    }

    @Test
    public void bookWithoutOriginalPricesHasNoDiscountBadge() throws Exception {
        withCatalog(catalog -> {
            // Book 4 loses both original prices; it is the only book in subcategory 21 of category
            // 2, opened below.
            catalog.getJSONArray("books").getJSONObject(4).remove("price0");
            catalog.getJSONArray("books").getJSONObject(4).remove("digitalprice0");
        });
        MainActivity main = openMain(2);
        push(main, new BookListFragment(), "main_cat_id", "2", "sub_cat_id", "21");
        RecyclerView books = view(main, R.id.books_recycler);
        waitFor(() -> count(books) == 1);
        assertNull(((ImageView) row(books, 0).findViewById(R.id.freeIcon)).getDrawable());
        view(main, R.id.view_type_image).performClick();
        // The badge stays empty in both the grid and the detailed layout.
        assertNull(((ImageView) row(books, 0).findViewById(R.id.freeIcon)).getDrawable());
    }

    @Test
    public void bookListTakesAPageOnTheMainThreadAndDropsOneAskedWithOtherFilters() throws Exception {
        MainActivity main = openMain(2);
        AtomicInteger replies = new AtomicInteger();
        // Counts finished requests tagged req_refresh_all, which are the book list's page
        // requests.
        AppController.getInstance().getRequestQueue().addRequestFinishedListener(request -> {
            if ("req_refresh_all".equals(request.getTag())) {
                replies.incrementAndGet();
            }
        });
        // The page is parsed in the background, but reaches the list only through the main thread.
        CountDownLatch hold = new CountDownLatch(1), parsed = new CountDownLatch(1);
        // AsyncTask.execute runs tasks one at a time through SERIAL_EXECUTOR, so this blocker
        // holds back the list's parsing task queued after it.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        });
        push(main, new BookListFragment(), "main_cat_id", "1", "sub_cat_id", "-1");
        RecyclerView books = view(main, R.id.books_recycler);
        waitFor(() -> replies.get() == 1);
        // Queued after the parsing task, this marker runs only once the parsing has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(parsed::countDown);
        hold.countDown();
        assertTrue(parsed.await(15, TimeUnit.SECONDS));
        // Parsed but not shown: onPostExecute waits for the main looper, which nothing has idled
        // yet.
        assertEquals(0, books.getAdapter().getItemCount());
        waitFor(() -> count(books) == 3);

        // The filter changes again while the e-books are asked for: only printed books are shown.
        filter(main, 2);
        filter(main, 1);
        // Three replies: the first page plus one per filter change, and the books shown are the
        // printed ones.
        waitFor(() -> replies.get() == 3 && count(books) == 3);
        settle();
        // After settling, the e-book reply that came in between has not replaced the printed list.
        assertEquals(3, count(books));
    }

    @Test
    public void bookListAsksAgainForAFailedPageAndAPullLoadsTheNext() throws Exception {
        // 105 extra books give 108 in category 1: pages of 50 and 50, then 8.
        withExtraBooks(105);
        MainActivity main = openMain(2);
        RecyclerView books = literature(main);
        SwipyRefreshLayout refresh = view(main, R.id.swipyrefreshlayout);
        AppConfig.URL_API = closedAddress() + "api/";
        // Scrolling to the end asks for page 2 from the closed port, which fails.
        books.scrollBy(0, 100000);
        waitFor(() -> {
            settle();
            return !refresh.isRefreshing();
        });
        AppHost.prepare(server);
        // Scrolling up and down again asks for the failed page once more, giving 100.
        books.scrollBy(0, -1000);
        books.scrollBy(0, 100000);
        waitFor(() -> count(books) == 100);
        settle();
        pull(refresh);
        // The pull loads the next page, the last 8 books, giving 108.
        waitFor(() -> count(books) == 108);
    }

    @Test
    public void searchAsksAgainForAFailedPageAndAPullLoadsTheNext() throws Exception {
        withExtraBooks(105);
        MainActivity main = openMain(3);
        RecyclerView results = view(main, R.id.search_recylcer);
        SwipyRefreshLayout refresh = view(main, R.id.swipyrefreshlayout);
        search(main, "نمونه");
        waitFor(() -> results.getAdapter().getItemCount() == 50);
        AppConfig.URL_SEARCH = closedAddress() + "search/";
        // Page 2 of the 105 hits fails at the closed port.
        results.scrollBy(0, 100000);
        waitFor(() -> !refresh.isRefreshing());
        AppHost.prepare(server);
        results.scrollBy(0, -1000);
        results.scrollBy(0, 100000);
        waitFor(() -> results.getAdapter().getItemCount() == 100);
        // After the retried page reaches 100, the pull loads the last 5 hits.
        pull(refresh);
        waitFor(() -> results.getAdapter().getItemCount() == 105);
    }

    @Test
    public void searchWorksAfterLeavingTheScreenAndANewSearchReplacesARunningOne() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("position", 3)).setup();
        MainActivity main = controller.get();
        RecyclerView left = view(main, R.id.search_recylcer);
        // A reply comes while another tab is shown, then one while another screen is.
        search(main, "حافظ");
        // The first reply lands while another tab is shown; its list still receives the one hit.
        main.tabLayout.getTabAt(2).select();
        waitFor(() -> left.getAdapter().getItemCount() == 1);
        main.tabLayout.getTabAt(3).select();
        // The views are looked up again after the tab is reselected.
        RecyclerView results = view(main, R.id.search_recylcer);
        EditText box = view(main, R.id.search_et);
        box.setText("برنامه");
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        // The second reply lands while the activity is paused; after resume the loading view must
        // be hidden.
        controller.pause();
        waitFor(() -> results.getAdapter().getItemCount() == 1 && title(results, 0).equals("مبانی برنامه نویسی"));
        controller.resume();
        assertEquals(View.GONE, view(main, R.id.loadingLayout).getVisibility());

        search(main, "ن");
        // Searching again at once: only the last query's one hit may end up in the list.
        search(main, "حافظ");
        waitFor(() -> results.getAdapter().getItemCount() == 1 && title(results, 0).equals("دیوان حافظ"));
    }

    // --- helpers shared with BrowseErrorsTest

    /** The current fragment of the shown tab, checked to be a T. */
    static <T extends Fragment> T top(MainActivity main, Class<T> type) {
        Fragment fragment = main.navController.getCurrentFrag();
        // On failure the message names whatever fragment is actually on top.
        assertTrue(String.valueOf(fragment), type.isInstance(fragment));
        return type.cast(fragment);
    }

    static int count(MainActivity main, int listId) {
        return count((RecyclerView) view(main, listId));
    }

    /**
     * The list's items once no AsyncTask runs and its result has been delivered: a book list
     * fills its items in the background and refreshes the screen only in onPostExecute.
     */
    static int count(RecyclerView list) {
        // -1 never equals an expected count, so a waitFor comparing count keeps polling while a
        // task runs.
        if (((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
            return -1;
        }
        // Idling delivers any pending onPostExecute before the items are read.
        shadowOf(Looper.getMainLooper()).idle();
        return list.getAdapter().getItemCount();
    }

    /** Opens the book list of category 1 (ادبیات) and waits for its first page of 50. */
    static RecyclerView literature(MainActivity main) {
        push(main, new BookListFragment(), "main_cat_id", "1", "sub_cat_id", "-1");
        RecyclerView books = view(main, R.id.books_recycler);
        waitFor(() -> count(books) == 50);
        // settle lets the list's delayed steps, such as hiding the loading view, run before the
        // caller checks them.
        settle();
        return books;
    }

    static ViewGroup rows(MainActivity main) {
        return view(main, R.id.mainLinearLayout);
    }

    static <T extends View> T nth(ViewGroup parent, Class<T> type, int n) {
        for (int i = 0; i < parent.getChildCount(); i++) {
            // n is decremented on each match after it is compared: with n = 1 the first match sees
            // 1 and goes on, the second sees 0 and is returned.
            if (type.isInstance(parent.getChildAt(i)) && n-- == 0) {
                return type.cast(parent.getChildAt(i));
            }
        }
        // Fewer than n + 1 children of the type fail the test.
        throw new AssertionError("no " + type.getSimpleName());
    }

    static <T extends Fragment> T push(MainActivity main, T fragment, String... args) {
        Bundle bundle = new Bundle();
        // args are key, value pairs; an odd count makes args[i + 1] throw.
        for (int i = 0; i < args.length; i += 2) {
            bundle.putString(args[i], args[i + 1]);
        }
        fragment.setArguments(bundle);
        main.pushFragment(fragment);
        return fragment;
    }

    static void tap(RecyclerView list, int position) {
        // findViewHolderForAdapterPosition is null for positions not yet laid out, so the list is
        // settled first.
        settle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
    }

    static String title(RecyclerView list, int position) {
        settle();
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.book_title)).getText().toString();
    }

    /** The rows' texts, a row's views joined by " ", rows by "|". */
    static String rowTexts(RecyclerView list) {
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder all = new StringBuilder();
        for (int i = 0; i < list.getChildCount(); i++) {
            StringBuilder row = new StringBuilder();
            collect(list.getChildAt(i), row);
            // collect puts a space before each text; trim drops the leading one, so "|" joins rows
            // with no space around it.
            all.append(i == 0 ? "" : "|").append(row.toString().trim());
        }
        return all.toString();
    }

    private static void collect(View v, StringBuilder into) {
        // Only visible TextViews count, so a hidden text leaves no trace; an EditText counts too,
        // being a TextView.
        if (v instanceof TextView && v.getVisibility() == View.VISIBLE) {
            into.append(' ').append(((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), into);
            }
        }
    }

    /** Applies the book list's filter with the one choice (0 picture, 1 printed, 2 e-book). */
    static void filter(MainActivity main, int choice) {
        view(main, R.id.filter_clicker).performClick();
        MaterialDialog filter = (MaterialDialog) ShadowDialog.getLatestDialog();
        // The one-element array replaces the whole selection before the positive button applies
        // it.
        filter.setSelectedIndices(new Integer[]{choice});
        filter.getActionButton(DialogAction.POSITIVE).performClick();
    }

    static void search(MainActivity main, String query) {
        ((EditText) view(main, R.id.search_et)).setText(query);
        view(main, R.id.search_action_btn).performClick();
    }

    /** Completes a pull as the library does: spinner on, then the app's listener. */
    static void pull(SwipyRefreshLayout layout) throws Exception {
        // The app's refresh listener sits in the library's private mListener field, read by
        // reflection.
        Field listener = SwipyRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        // The spinner goes on first; the tests then wait for !isRefreshing, which would hold at
        // once if it were never on.
        layout.setRefreshing(true);
        ((SwipyRefreshLayout.OnRefreshListener) listener.get(layout)).onRefresh(SwipyRefreshLayoutDirection.TOP);
    }

    /** Lets delayed steps run (the lists hide their loading view 300 ms after a reply). */
    static void settle() {
        // 500 ms covers the 300 ms delay with room to spare.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** An address where nothing listens. */
    static String closedAddress() throws Exception {
        // Port 0 lets the system pick a free port; closing the socket leaves nothing there, so
        // connections are refused.
        try (ServerSocket socket = new ServerSocket(0)) {
            return "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
    }

    int requests(String path) {
        // A substring match on the log's REQ lines, so a path also counts requests whose address
        // merely contains it.
        return (int) log().stream().filter(l -> l.startsWith("REQ") && l.contains(path)).count();
    }

    /** Restarts the server with n more printed books "کتاب نمونه i" in category 1 (شعر). */
    void withExtraBooks(int n) throws Exception {
        withCatalog(catalog -> {
            JSONArray books = catalog.getJSONArray("books");
            for (int i = 0; i < n; i++) {
                // Each copy is a fresh parse of book 2, so changing id, title and author leaves
                // the original untouched; the ids run from 100 to 100 + n - 1.
                books.put(new JSONObject(books.getJSONObject(2).toString()).put("id", "" + (100 + i)).put("title", "کتاب نمونه " + i).put("author", "نویسنده نمونه"));
            }
        });
    }

    /**
     * Lets a catalogue change throw checked exceptions such as JSONException.
     */
    interface CatalogChange {
        void apply(JSONObject catalog) throws Exception;
    }

    /** Restarts the server with its catalogue as the change leaves it. */
    void withCatalog(CatalogChange change) throws Exception {
        // The path is relative to the working directory the tests run in.
        JSONObject catalog = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/data/catalog.json")), StandardCharsets.UTF_8));
        change.apply(catalog);
        Path file = Files.createTempFile("catalog", ".json");
        Files.write(file, catalog.toString().getBytes(StandardCharsets.UTF_8));
        // The old server is stopped and a new one started on port 0, which picks a free port.
        server.stop();
        server = BookStoreServer.start(0, file);
        // The new server has a new port, so the app is pointed at it again.
        AppHost.prepare(server);
    }
}
