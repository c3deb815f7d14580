/*
 * Runs a book search screen with a query box, stored suggestions, a three-column grid of results
 * and a cart badge. Each search goes through performSearch, which sends a paged GET request
 * through the app's shared request queue and adds the parsed books to a list that the grid adapter
 * also reads. The search button, keyboard action, suggestion taps, pull-to-refresh and load-more
 * all share the page, lastPage and loading fields, so only one request runs at a time and pages
 * advance by one. Arguments given at creation can start a search as soon as the view is built, and
 * the cart count is read from the local database on each resume.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookListItem;
import com.galteto.rayanbook.adapter.GridRecyclerAdapter;
import com.galteto.rayanbook.adapter.OnLoadMoreListener;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.func;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public
class SearchFragment extends BaseFragment {

    public static String TAG = SearchFragment.class.getSimpleName();

    /**
     * Set in onAttach. Every later get() expects the fragment to be attached, and the casts to
     * MainActivity expect that activity as host.
     */
    WeakReference<Context> contextRef;

    /**
     * The adapter is built on this same list object, so clearing or appending here changes the
     * grid once notifyDataSetChanged runs.
     */
    private List<BookListItem> books;
    private GridRecyclerAdapter adapter;
    private SwipyRefreshLayout swipeRefreshLayout;
    private RecyclerView recyclerView;
    /**
     * Page numbers start at 1 and each page holds 50 results. The request offset is (page - 1) *
     * 50, so page 3 asks from=100.
     */
    private Integer page = 1;
    /**
     * Set when a response brings fewer than 50 items. It stops pull and load-more from asking for
     * more pages until a new search resets it.
     */
    private Boolean lastPage = false;
    private Boolean noResults = false;

    /**
     * True while a request is queued. performSearch returns at once while it is set, and every
     * response path clears it.
     */
    private Boolean loading = false;
    // The request in flight while loading, which a new search cancels.
    private StringRequest searchBookReq;

    private String searchQuery;
    private String hint;
    // Limits the search to one publisher's books ("books of this publisher"); empty for all.
    private String publisherId = "";

    private EditText searchEditText;
    private TextView cartCount;
    private ImageView searchButton;
    private ImageView clearButton;

    private RelativeLayout retryLayout;
    private RelativeLayout loadingLayout;
    private RelativeLayout noResultsLayout;

    /**
     * Read from the session as one dash-separated string.
     */
    private List<String> suggestions;

    @Override
    public
    void onAttach(Context context) {
        super.onAttach(context);
        this.contextRef = new WeakReference<Context>(context);
    }

    @Override
    public
    void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // A non-empty "searchFor" value or hint makes onCreateView start a search right away.
            this.searchQuery = getArguments().getString("searchFor", "");
            getArguments().getString("searchIn", "");
            this.publisherId = getArguments().getString("publisherid", "");
            this.hint = getArguments().getString("hint", "");
        } else {
            // Without arguments, publisherId keeps its empty default, so requests cover all
            // publishers.
            this.searchQuery = "";
            this.hint = "";
        }

        SessionManager mSessionManager = new SessionManager(this.contextRef);
        String suggestionsString = mSessionManager.getSuggestionsList();
        this.suggestions = new ArrayList<>();
        // An empty stored string gives no suggestions. Otherwise "a-b-c" becomes three entries.
        if (!suggestionsString.isEmpty()) {
            String[] items = suggestionsString.split("-");
            this.suggestions.addAll(Arrays.asList(items));
        }

        this.books = new ArrayList<>();
    }

    @Override
    public
    View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.search_fragment, container, false);
        rootView.setTag(TAG);

        searchEditText = (EditText) rootView.findViewById(R.id.search_et);
        clearButton = (ImageView) rootView.findViewById(R.id.search_clear_btn);
        searchButton = (ImageView) rootView.findViewById(R.id.search_action_btn);
        cartCount = (TextView) rootView.findViewById(R.id.cart_count);

        final LinearLayout suggestionsParent = (LinearLayout) rootView.findViewById(R.id.suggestions_container);
        final ScrollView suggestionsScroll = (ScrollView) rootView.findViewById(R.id.suggesitions_scroll);

        rootView.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                startActivity(new Intent(contextRef.get(), CartActivity.class));
            }
        });

        searchEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public
            void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public
            void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public
            void afterTextChanged(Editable s) {
                // When the box is emptied, suggestions come back only if nothing was found or
                // preloaded, so clearing the text over existing results keeps the grid.
                if (s.length() == 0) {

                    if (books.size() == 0 && searchQuery.isEmpty() && hint.isEmpty()) {
                        suggestionsScroll.setVisibility(View.VISIBLE);
                        retryLayout.setVisibility(View.GONE);
                        noResultsLayout.setVisibility(View.GONE);
                    }

                    clearButton.setVisibility(View.GONE);
                } else {
                    suggestionsScroll.setVisibility(View.GONE);

                    clearButton.setVisibility(View.VISIBLE);
                }
            }
        });

        clearButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View view) {
                // The empty text fires afterTextChanged above, which hides this button and may
                // bring the suggestions back.
                searchEditText.setText("");
            }
        });

        // These layouts are looked up after the text watcher is registered. The watcher uses them
        // only on later edits, by which time they are set.
        retryLayout = (RelativeLayout) rootView.findViewById(R.id.retryLayout);
        loadingLayout = (RelativeLayout) rootView.findViewById(R.id.loadingLayout);
        noResultsLayout = (RelativeLayout) rootView.findViewById(R.id.noresLayout);

        rootView.findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                retryLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                // Retry keeps the current page. performSearch reads the query again from the box.
                performSearch();
            }
        });

        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public
            void onClick(View v) {
                loadingLayout.setVisibility(View.VISIBLE);
                suggestionsParent.setVisibility(View.GONE);

                //reset current request
                if (loading) {
                    searchBookReq.cancel();
                    loading = false;
                }
                lastPage = false;
                // performSearch overwrites this with the trimmed box text anyway.
                searchQuery = searchEditText.getText().toString();
                books.clear();
                page = 1;
                adapter.notifyDataSetChanged();
                performSearch();
            }
        });

        recyclerView = (RecyclerView) rootView.findViewById(R.id.search_recylcer);

        swipeRefreshLayout = (SwipyRefreshLayout) rootView.findViewById(R.id.swipyrefreshlayout);
        swipeRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public
            void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Like load-more, a pull asks for the next page. The refresh spinner is cancelled
                // at once when the last page has already been reached or a request runs.
                if (!lastPage && !loading) {
                    swipeRefreshLayout.setRefreshing(true);
                    page = page + 1;
                    performSearch();
                } else {
                    swipeRefreshLayout.setRefreshing(false);
                }
            }
        });

        // The grid has three columns.
        GridLayoutManager layoutManager = new GridLayoutManager(contextRef.get(), 3);
        recyclerView.setLayoutManager(layoutManager);

        DisplayMetrics displaymetrics = new DisplayMetrics();
        ((MainActivity) contextRef.get()).getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        adapter = new GridRecyclerAdapter(contextRef.get(), books, recyclerView, displaymetrics.widthPixels, displaymetrics.heightPixels);
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public
            void onItemClicked(RecyclerView recyclerView, int position, View v) {
                Bundle arguments = new Bundle();
                // position indexes the same books list the adapter shows.
                arguments.putString("Bookid", books.get(position).Bookid);

                Fragment detailFragment = new BookDetailFragment();
                detailFragment.setArguments(arguments);

                ((MainActivity)contextRef.get()).pushFragment(detailFragment);
            }
        });

        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public
            void onLoadMore() {
                // Uses the same guard as the pull. The spinner shows while the next page loads,
                // and the response hides it.
                if (!lastPage && !loading) {
                    swipeRefreshLayout.setRefreshing(true);
                    page = page + 1;
                    performSearch();
                }
            }
        });

        recyclerView.setAdapter(adapter);

        searchEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public
            boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // The keyboard action searches only when the text differs from the last query
                    // and nothing is loading. Unlike the search button, it does not cancel a
                    // running request. It returns true and consumes the search action even when no
                    // search starts.
                    if (!searchQuery.equals(v.getText().toString()) && !loading) {
                        loadingLayout.setVisibility(View.VISIBLE);

                        //reset current request
                        lastPage = false;
                        searchQuery = v.getText().toString();
                        books.clear();
                        page = 1;
                        adapter.notifyDataSetChanged();

                        performSearch();
                    }
                    return true;
                }
                return false;
            }
        });

        // Suggestion rows are removed and rebuilt each time the view is created, so a rebuilt view
        // holds no duplicate rows.
        suggestionsParent.removeAllViews();
        for (final String suggestion: suggestions) {
            View child = inflater.inflate(R.layout.suggestion_list_item, null);
            ((TextView) child.findViewById(R.id.text)).setText(suggestion);
            child.setOnClickListener(new View.OnClickListener() {
                @Override
                public
                void onClick(View v) {
                    // setText fires the text watcher. performSearch then reads this new text from
                    // the box.
                    searchEditText.setText(suggestion);
                    suggestionsScroll.setVisibility(View.GONE);

                    loadingLayout.setVisibility(View.VISIBLE);
                    performSearch();
                }
            });
            suggestionsParent.addView(child);
        }

        // Suggestions show only when no query, hint or results exist.
        if (books.size() == 0 && hint.isEmpty() && searchQuery.isEmpty()) {
            suggestionsScroll.setVisibility(View.VISIBLE);
            retryLayout.setVisibility(View.GONE);
            noResultsLayout.setVisibility(View.GONE);
        } else {
            suggestionsScroll.setVisibility(View.GONE);
        }

        // Page 1 is fetched only if something was preloaded and nothing is held yet. The books
        // list is created in onCreate, so a view rebuilt with books kept shows them without a new
        // request. With only a hint, the box is empty and the request carries an empty query.
        if ((!searchQuery.isEmpty() || !hint.isEmpty()) && books.size() == 0) {
            suggestionsScroll.setVisibility(View.GONE);
            searchEditText.setText(searchQuery);
            loadingLayout.setVisibility(View.VISIBLE);

            //reset current request
            lastPage = false;
            page = 1;

            performSearch();
        }

        // The hint appears as the box's placeholder text.
        if (!hint.isEmpty()) {
            searchEditText.setHint(hint);
        }

        return rootView;
    }

    @Override
    public
    void onResume() {
        super.onResume();

        // Reads every cart row on each resume. At zero the badge is hidden; otherwise it shows the
        // count passed through func.FarsiNum.
        List<CartTable> cartList = new Select().from(CartTable.class).execute();
        if (cartList.size() == 0) {
            cartCount.setVisibility(View.GONE);
        } else {
            cartCount.setVisibility(View.VISIBLE);
            cartCount.setText(func.FarsiNum("" + cartList.size()));
        }
    }

    private
    void performSearch() {
        // The query always comes from the box, trimmed, and this happens even when the loading
        // guard then returns.
        this.searchQuery = searchEditText.getText().toString().trim();

        if (this.loading)
            return;

        this.loading = true;
        this.noResultsLayout.setVisibility(View.GONE);
        this.retryLayout.setVisibility(View.GONE);
        String encodeQuery = "";
        try {
            // If encoding fails, the request is sent with an empty query.
            encodeQuery = URLEncoder.encode(this.searchQuery, "utf-8");
            Log.e("bookapp", "searching for : " + encodeQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Asks for 50 results from the page offset, with an empty publisherid when none was given.
        // For example, page 2 sends limit=50&from=50.
        searchBookReq = new StringRequest(Request.Method.GET, AppConfig.URL_SEARCH + "?token=YOUR_API_TOKEN&query=" + encodeQuery + "&limit=50&from=" + (page - 1) * 50 + "&fields=&publisherid=" + publisherId, new Response.Listener<String>() {
            @Override
            public
            void onResponse(String response) {
                // Stopped before parsing, so the spinner ends even when parsing fails.
                swipeRefreshLayout.setRefreshing(false);

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject res = jObj.optJSONObject("result");
                    JSONArray arr = res.optJSONArray("items");

                    String suggestion = "";
                    // A total of 0 marks no results and picks up a non-empty spelling suggestion
                    // from the top-level "spelling" object, if there is one.
                    if (res.optInt("total", 0) == 0) {
                        noResults = true;
                        if (jObj.optJSONObject("spelling") != null && !jObj.optJSONObject("spelling").optString("suggestion").equals("") ) {
                            suggestion = jObj.optJSONObject("spelling").optString("suggestion");
                        }
                    } else {

                        // A non-zero total with an empty page means the offset is past the end.
                        if (arr.length() == 0) {
                            lastPage = true;
                        } else {
                            // A short page is still added. For example, 30 items are shown and
                            // lastPage blocks any further request.
                            if (arr.length() < 50) {
                                lastPage = true;
                            }

                            for (int i = 0; i < arr.length(); i++) {
                                JSONObject bookObj = arr.optJSONObject(i);
                                Boolean hasdigital = bookObj.optBoolean("hasdigital", false);
                                int anbar = bookObj.optInt("anbar", 0);

                                int bookMode = 0;
                                // For example, hasdigital true with anbar 3 gives
                                // VERSION_TYPE_BOTH, and false with 0 gives VERSION_TYPE_NONE. A
                                // negative anbar matches no branch and stays 0.
                                if (hasdigital == false && anbar == 0) {
                                    bookMode = AppConfig.VERSION_TYPE_NONE;
                                } else if (hasdigital == true && anbar == 0) {
                                    bookMode = AppConfig.VERSION_TYPE_ONLY_EBOOK;
                                } else if (hasdigital == false && anbar > 0) {
                                    bookMode = AppConfig.VERSION_TYPE_ONLY_PHYSICAL;
                                } else if (hasdigital == true && anbar > 0) {
                                    bookMode = AppConfig.VERSION_TYPE_BOTH;
                                }

                                JSONArray authorArray = bookObj.optJSONArray("author");
                                List<String> authorsList = new ArrayList<String>();
                                // Authors are joined with ", ", so ["A","B"] gives "A, B". A book
                                // without an "author" array throws here, and the catch below ends
                                // the whole page.
                                for (int j = 0; j < authorArray.length(); j++) {
                                    authorsList.add(authorArray.optString(j));
                                }
                                String authors = TextUtils.join(", ", authorsList);

                                // "fa" is used unless the first "xlanguage" entry is present.
                                String xlanguage = "fa";

                                JSONArray elanguages = bookObj.optJSONArray("xlanguage");
                                if (elanguages != null && elanguages.length()>0) {
                                    xlanguage = elanguages.optString(0);
                                }
                                // The picture path has each "|" turned into "/" and gets
                                // "&fillit=220x309" added. The two "empty" values are fixed text.
                                books.add(new BookListItem(bookObj.optString("title"), bookObj.optString("pic01").replace("|", "/") + "&fillit=220x309", bookObj.optString("systemcode"), authors, bookObj.optString("price"), "empty", bookObj.optString("digitalprice"), "empty", bookMode, bookObj.optString("rate"), bookObj.optString("price0"), bookObj.optString("digitalprice0"), xlanguage));
                            }
                        }

                    }
                    // loading is cleared before the spelling retry below, otherwise that nested
                    // performSearch would return at the loading guard. It is cleared while the
                    // fragment is away too, or no later search would run.
                    loading = false;
                    // UI updates happen only while the fragment has its views; a view built again
                    // shows the books or searches again.
                    if (getView() != null) {
                        adapter.setLoaded();
                        loadingLayout.setVisibility(View.GONE);

                        // Any book held, from this page or earlier ones, hides the retry view.
                        if (books.size() > 0) {
                            retryLayout.setVisibility(View.GONE);
                        } else if (noResults) {
                            if (suggestion.equals("")) {
                                noResultsLayout.setVisibility(View.VISIBLE);
                            } else {
                                // retry the search with the spelling suggestion
                                loadingLayout.setVisibility(View.VISIBLE);

                                // The spelling retry starts again at page 1. The suggestion also
                                // goes into the box because performSearch reads the query from
                                // there.
                                lastPage = false;
                                searchQuery = suggestion;
                                books.clear();
                                page = 1;
                                adapter.notifyDataSetChanged();

                                searchEditText.setText(suggestion);
                                performSearch();
                            }
                        } else {
                            // A non-zero total with nothing held means every page came back empty,
                            // so retry is offered.
                            retryLayout.setVisibility(View.VISIBLE);
                        }

                        // Redraws the grid after this page's books or the reset above.
                        adapter.notifyDataSetChanged();
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    // A reply that can't be read ends the search like a network error.
                    loading = false;
                    loadingLayout.setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                    // Retry shows only when nothing is on screen.
                    retryLayout.setVisibility(books.size() > 0 ? View.GONE : View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public
            void onErrorResponse(VolleyError error) {
                // For example, if page 3 fails, page falls back to 2, and the next pull asks for 3
                // again. Page 1 is never lowered.
                loading = false;
                // A failed next page is asked for again by the next load-more or pull.
                if (page > 1)
                    page = page - 1;
                swipeRefreshLayout.setRefreshing(false);
                loadingLayout.setVisibility(View.GONE);

                // Results already shown stay visible, with no retry view over them.
                if (books.size() > 0) {
                    retryLayout.setVisibility(View.GONE);
                } else {
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        }) {
        };

        // Queued under the tag "req_search" on the shared app queue.
        AppController.getInstance().addToRequestQueue(searchBookReq, "req_search");
    }

}
