/*
 * Drives MainActivity's browsing screens through Robolectric while AppConfig.URL_API or URL_SEARCH
 * points at a closed port or at a reply of the wrong shape, then checks which of the loading,
 * retry and no-result layouts is shown. Most tests follow the same order: break the address, open
 * or push a screen, wait for the failure, then call AppHost.prepare(server) before pressing retry
 * so that the next request reaches the server. The list helpers are BrowseTest's static ones, and
 * openMain, view, waitFor and server come from ServerTest.
 */
package com.galteto.rayanbook;

import static com.galteto.rayanbook.BrowseTest.closedAddress;
import static com.galteto.rayanbook.BrowseTest.count;
import static com.galteto.rayanbook.BrowseTest.filter;
import static com.galteto.rayanbook.BrowseTest.pull;
import static com.galteto.rayanbook.BrowseTest.push;
import static com.galteto.rayanbook.BrowseTest.rowTexts;
import static com.galteto.rayanbook.BrowseTest.rows;
import static com.galteto.rayanbook.BrowseTest.search;
import static com.galteto.rayanbook.BrowseTest.settle;
import static com.galteto.rayanbook.BrowseTest.top;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.MainCatTable;
import com.galteto.rayanbook.DBOs.TeachersTable;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.fragments.BookListFragment;
import com.galteto.rayanbook.fragments.CatsFragment;
import com.galteto.rayanbook.fragments.PubInfoFragment;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import host.AppHost;

/** The browsing jobs' error branches: no server (then retry), unreadable replies, empty results. */
public class BrowseErrorsTest extends ServerTest {

    @Test
    public void showcaseOffersRetryOnlyWhenNothingIsShown() throws Exception {
        // The address is broken before the activity opens, so the showcase's very first request
        // fails.
        AppConfig.URL_API = closedAddress() + "api/";
        MainActivity main = openMain(2);
        // Retry appears only once the failure has been handled, so the test polls instead of
        // asserting at once.
        waitFor(() -> view(main, R.id.retryLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(main, R.id.loadingLayout).getVisibility());

        AppHost.prepare(server);
        // AppHost.prepare above must come first, or the retry would go to the closed port again.
        view(main, R.id.retryBtn).performClick();
        waitFor(() -> rows(main).getChildCount() > 0);
        assertEquals(View.GONE, view(main, R.id.retryLayout).getVisibility());
        assertEquals(View.GONE, view(main, R.id.loadingLayout).getVisibility());

        // A failed pull keeps the rows and stops the spinner, so the next pull can start.
        AppConfig.URL_API = closedAddress() + "api/";
        // 14 is the number of rows the successful retry built; the failed pull below must leave
        // exactly that many.
        SwipyRefreshLayout refresh = view(main, R.id.vitrin_refresh);
        pull(refresh);
        // Waiting on the spinner ties the checks to the moment the failed pull is handled, not to
        // a fixed delay.
        waitFor(() -> !refresh.isRefreshing());
        assertEquals(View.GONE, view(main, R.id.retryLayout).getVisibility());
        assertEquals(14, rows(main).getChildCount());
    }

    @Test
    public void categoriesRetryAfterAStartWithoutServer() throws Exception {
        AppConfig.URL_API = closedAddress() + "api/";
        MainActivity main = openMain(1);
        // No waitFor here, so the retry layout must already be visible when openMain returns.
        assertEquals(View.VISIBLE, view(main, R.id.retryLayout).getVisibility());
        SwipyRefreshLayout refresh = view(main, R.id.cats_refresh);
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
        // With stored categories still missing, a failed pull leaves the retry layout up.
        assertEquals(View.VISIBLE, view(main, R.id.retryLayout).getVisibility());

        // The retry stores the counts too, and the options row that then shows works.
        AppHost.prepare(server);
        view(main, R.id.retryBtn).performClick();
        waitFor(() -> view(main, R.id.loadingLayout).getVisibility() == View.GONE);
        assertEquals("ادبیات ۳|علمی و دانشگاهی ۲", rowTexts(view(main, R.id.catsRecycler)));
        view(main, R.id.publisher_layout).performClick();
        // The publisher list is a CatsFragment whose main_cat_id is "-2".
        assertEquals("-2", top(main, CatsFragment.class).getArguments().getString("main_cat_id"));
        assertEquals("ققنوس ۳|نشر دانشگاهی ۲", rowTexts(view(main, R.id.catsRecycler)));
    }

    @Test
    public void anUnreadableCategoryReplyKeepsTheStoredCategories() throws Exception {
        MainActivity main = openMain(2);
        // One stored teacher row shows the start-up data has been saved, so there are stored
        // categories for the failed pull to keep.
        waitFor(() -> new Select().from(TeachersTable.class).execute().size() == 1);
        main.tabLayout.getTabAt(1).select();
        // The category file's address answers with a reply without "result" (the showcase's).
        AppConfig.URL_API = server.baseUrl() + "api/vitrin.json?";
        SwipyRefreshLayout refresh = view(main, R.id.cats_refresh);
        pull(refresh);
        waitFor(() -> !refresh.isRefreshing());
        assertEquals("ادبیات ۳|علمی و دانشگاهی ۲", rowTexts(view(main, R.id.catsRecycler)));
        assertEquals(View.GONE, view(main, R.id.retryLayout).getVisibility());
        // Still one teacher row: the unreadable reply neither cleared nor added to the stored
        // tables.
        assertEquals(1, new Select().from(TeachersTable.class).execute().size());
    }

    @Test
    public void categoriesShowAReplyThatCameWhilePaused() throws Exception {
        AppConfig.URL_API = closedAddress() + "api/";
        // The "position" extra 1 opens the categories tab directly, and setup() runs the whole
        // create-start-resume cycle.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("position", 1)).setup();
        MainActivity main = controller.get();
        AppHost.prepare(server);
        view(main, R.id.retryBtn).performClick();
        controller.pause();
        // Two MainCatTable rows prove the reply was stored while the activity was paused; the
        // screen must show them after resume.
        waitFor(() -> new Select().from(MainCatTable.class).execute().size() == 2);
        controller.resume();
        waitFor(() -> view(main, R.id.loadingLayout).getVisibility() == View.GONE);
        assertEquals("ادبیات ۳|علمی و دانشگاهی ۲", rowTexts(view(main, R.id.catsRecycler)));
    }

    @Test
    public void bookListRetriesAndShowsAnEmptyResult() throws Exception {
        AppConfig.URL_API = closedAddress() + "api/";
        MainActivity main = openMain(2);
        // These arguments open the pamphlet list, which holds one book once loaded.
        push(main, new BookListFragment(), "main_cat_id", "-1", "sub_cat_id", "");
        waitFor(() -> {
            // settle runs on every poll because the list hides its loading view only after a delay
            // on the main looper.
            settle();
            return view(main, R.id.loadingLayout).getVisibility() == View.GONE;
        });
        assertEquals(View.VISIBLE, view(main, R.id.retryLayout).getVisibility());

        AppHost.prepare(server);
        view(main, R.id.retryBtn).performClick();
        RecyclerView books = view(main, R.id.books_recycler);
        // count returns -1 while an AsyncTask is still running, so this also waits for the parsing
        // to finish.
        waitFor(() -> count(books) == 1);
        assertEquals(View.GONE, view(main, R.id.retryLayout).getVisibility());

        // No pamphlet is printed: filtering on printed books gives the empty result.
        filter(main, 1);
        waitFor(() -> view(main, R.id.noreslayout).getVisibility() == View.VISIBLE);
        assertEquals(0, books.getAdapter().getItemCount());
        // An empty result shows the no-result layout, not retry.
        assertEquals(View.GONE, view(main, R.id.retryLayout).getVisibility());
    }

    @Test
    public void searchShowsNoResultAndRetriesAfterANetworkErrorOrAnUnreadableReply() throws Exception {
        MainActivity main = openMain(3);
        RecyclerView results = view(main, R.id.search_recylcer);
        search(main, "zzzz");
        // The first query has no hit, so the no-result layout is shown and the list is empty.
        waitFor(() -> view(main, R.id.noresLayout).getVisibility() == View.VISIBLE);
        assertEquals(0, results.getAdapter().getItemCount());

        AppConfig.URL_SEARCH = closedAddress() + "search/";
        search(main, "حافظ");
        // A network error shows retry instead of the no-result layout.
        waitFor(() -> view(main, R.id.retryLayout).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, view(main, R.id.noresLayout).getVisibility());

        // A reply without "result" (the showcase's) offers retry the same way.
        AppConfig.URL_SEARCH = server.baseUrl() + "api/vitrin.json";
        view(main, R.id.retryBtn).performClick();
        // Retry is already visible from the previous failure, so the hidden loading view is what
        // shows this new attempt has ended.
        waitFor(() -> view(main, R.id.retryLayout).getVisibility() == View.VISIBLE
                && view(main, R.id.loadingLayout).getVisibility() == View.GONE);

        AppHost.prepare(server);
        view(main, R.id.retryBtn).performClick();
        // The retry repeats the last query, which has one hit.
        waitFor(() -> results.getAdapter().getItemCount() == 1);
        assertEquals(View.GONE, view(main, R.id.retryLayout).getVisibility());
    }

    @Test
    public void publisherPageSaysSoWhenTheServerCannotBeReached() throws Exception {
        MainActivity main = openMain(2);
        // The address is broken only after the activity opened, so only the publisher page's own
        // request fails.
        AppConfig.URL_API = closedAddress() + "api/";
        push(main, new PubInfoFragment(), "publisherId", "1");
        waitFor(() -> {
            settle();
            return view(main, R.id.loading).getVisibility() == View.GONE;
        });
        // The publisher page reports the failure with a toast rather than a retry layout.
        assertEquals("خطا در برقراری ارتباط", ShadowToast.getTextOfLatestToast());
    }
}
