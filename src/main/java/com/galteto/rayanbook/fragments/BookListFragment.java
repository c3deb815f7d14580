/*
 * Shows a paged list of books fetched from the server API for a showcase, category, publisher or
 * teacher, narrowed by filter and sort choices the user makes in dialogs. onCreate turns the
 * fragment arguments into request fields, and onCreateView wires the views and sends the first
 * request. Load-more, swipe, retry, filter and sort handlers all go through refreshBooks and share
 * the page counter. Each reply is parsed by BookLoadTask in the background and appended in
 * onPostExecute to books, the list the GridRecyclerAdapter shows. listVersion is captured per
 * request and per task so replies for a replaced filter or sort are dropped, and endReached stops
 * further page requests once a page returns fewer than 50 rows.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.MainCatTable;
import com.galteto.rayanbook.DBOs.PublishersTable;
import com.galteto.rayanbook.DBOs.SubCatTable;
import com.galteto.rayanbook.DBOs.TeachersTable;
import com.galteto.rayanbook.DBOs.VitrinTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookListItem;
import com.galteto.rayanbook.adapter.GridRecyclerAdapter;
import com.galteto.rayanbook.adapter.OnLoadMoreListener;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.func;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONObject;

public class BookListFragment extends BaseFragment {

    /**
     * Empty means no showcase. A non-empty value adds the vitrinid parameter and makes the first
     * request send firstrequest "0".
     */
    private String vitrinId = "";
    /**
     * Sent as xtype. It becomes 2 when main_cat_id is "-1", and then a fixed title is used if no
     * category or publisher title applies.
     */
    private int xType = 0;
    /**
     * Stays "-" only when the fragment has no arguments; a missing main_cat_id argument gives ""
     * instead.
     */
    private String mainCatId = "-";
    private String priceRange = "-";
    /**
     * Filled from sub_cat_id when main_cat_id is "-2" or "-3". "-" means none, and the title
     * lookup skips it.
     */
    private String publisherId = "-";
    private int viewType = AppConfig.BOOK_VIEW_TYPE_GRID;
    /**
     * The three flags are "1" or "0" and map to filter dialog indexes 2, 1 and 0 (isDigital,
     * isBook, hasPic).
     */
    private String isDigital = "0";
    private String isBook = "0";
    private String hasPic = "0";
    private String subCatId = "-";
    /**
     * A sort title from func.getSortTitleByIndex, or "-" before any sort is chosen.
     */
    private String sortBy = "-";
    private SwipyRefreshLayout swipyRefreshLayout;
    private List<BookListItem> books;
    private GridRecyclerAdapter adapter;
    /**
     * One-based page number sent to the server. It is raised before each next-page request and
     * lowered again when that request fails.
     */
    private int page = 1;
    // Raised when a filter or sort change empties the list; replies to earlier requests are dropped.
    private int listVersion = 0;
    /**
     * Set by the parse task when a page has fewer than 50 rows or the server sends "Result" as
     * "-". Load-more and swipe then send nothing.
     */
    private Boolean endReached = false;
    /**
     * True between onResume and onPause. onPostExecute only updates the title and the empty and
     * retry layouts while it is true.
     */
    private Boolean resumed = false;
    /**
     * Set when the server sends "books" as "-". This lets an empty list show the no-results layout
     * instead of the retry layout.
     */
    private Boolean emptyResult = false;
    private ImageView viewTypeImage;
    private AutofitTextView toolbarTitle;
    private RelativeLayout retryLayout, loadingLayout, noResultsLayout;
    /**
     * The attach context, used for intents and dialogs and cast to MainActivity for navigation.
     */
    private WeakReference<Context> contextRef;
    private TextView cartCountView;

    public BookListFragment() {

    }

    /**
     * Counts every CartTable row on each call. The badge is hidden at zero, otherwise it shows the
     * count through func.FarsiNum. onResume calls it, so changes made in CartActivity show on
     * return.
     */
    private void updateCartCount() {
        List<CartTable> cart = new Select().from(CartTable.class).execute();
        if (cart.size() == 0) {
            cartCountView.setVisibility(View.GONE);
        } else {
            cartCountView.setVisibility(View.VISIBLE);
            cartCountView.setText(func.FarsiNum("" + cart.size()));
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Example: main_cat_id "-2" with sub_cat_id "17" gives publisherId "17" and empty subCatId
        // and mainCatId. main_cat_id "-1" gives xType 2 and an empty mainCatId. sub_cat_id "-1"
        // becomes "".
        if (getArguments() != null) {
            mainCatId = getArguments().getString("main_cat_id", "");
            subCatId = getArguments().getString("sub_cat_id", "");
            vitrinId = getArguments().getString("vitrinid", "");
            xType = getArguments().getInt("xtype", 0);
            if (subCatId.equals("-1")) {
                subCatId = "";
            }
            if (mainCatId.equals("-1")) {
                xType = 2;
                mainCatId = "";
            } else if (mainCatId.equals("-2") || mainCatId.equals("-3")) {
                publisherId = subCatId;
                subCatId = "";
                mainCatId = "";
            }
        }
        // Created here rather than in onCreateView, so rows survive view recreation; onCreateView
        // only fetches when the list is empty.
        books = new ArrayList<>();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.book_list_fragment, container, false);
        v.setTag("BookListFragment");
        retryLayout = (RelativeLayout) v.findViewById(R.id.retryLayout);
        loadingLayout = (RelativeLayout) v.findViewById(R.id.loadingLayout);
        noResultsLayout = (RelativeLayout) v.findViewById(R.id.noreslayout);
        cartCountView = (TextView) v.findViewById(R.id.cart_count);
        toolbarTitle = (AutofitTextView) v.findViewById(R.id.toolbar_title);
        ImageView toolbarBackBtn = (ImageView) v.findViewById(R.id.toolbar_back_btn);
        viewTypeImage = (ImageView) v.findViewById(R.id.view_type_image);
        RecyclerView booksRecycler = (RecyclerView) v.findViewById(R.id.books_recycler);

        v.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(contextRef.get(), CartActivity.class));
            }
        });

        // Starts over from page 1 with firstrequest "0", whatever the first request originally
        // sent.
        v.findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);

                books.clear();
                endReached = false;
                setRetryVisible(false);
                setLoadingVisible(true);
                page = 1;
                refreshBooks("0");
            }
        });

        // Assumes the host activity is MainActivity; any other host fails the cast.
        toolbarBackBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) contextRef.get()).onBackPressed();
            }
        });

        // Titles are set in order and later ones overwrite earlier ones: showcase, then category,
        // then publisher or teacher, then the xType 2 title. A non-empty server title in
        // onPostExecute replaces all of them.
        if (!vitrinId.isEmpty()) {
            VitrinTable vitrinTable = new Select()
                    .from(VitrinTable.class)
                    .where("VitrinID = ?", vitrinId)
                    .executeSingle();

            if (vitrinTable != null) {
                toolbarTitle.setText(vitrinTable.title);
            }
        }

        if (!mainCatId.isEmpty()) {
            MainCatTable mainCatTable = new Select()
                    .from(MainCatTable.class)
                    .where("mid = ?", mainCatId)
                    .executeSingle();

            if (mainCatTable != null) {

                // A subcategory id with no SubCatTable row leaves the title unchanged rather than
                // falling back to the main category alone.
                if (!subCatId.isEmpty()) {
                    SubCatTable subCatTable = new Select()
                            .from(SubCatTable.class)
                            .where("mid = ?", subCatId)
                            .executeSingle();

                    if (subCatTable != null) {
                        toolbarTitle.setText(mainCatTable.title + " > " + subCatTable.title);
                    }

                } else {
                    toolbarTitle.setText(mainCatTable.title + " > همه کتاب ها");
                }
            }

        } else if (!publisherId.isEmpty() && !publisherId.equals("-")) {
            PublishersTable publishersTable = new Select()
                    .from(PublishersTable.class)
                    .where("mid = ?", publisherId)
                    .executeSingle();

            // The id is tried as a publisher first, then as a teacher; both get the same fixed
            // prefix.
            if (publishersTable != null) {
                toolbarTitle.setText("کتاب های " + publishersTable.title);
            } else {
                TeachersTable teachersTable = new Select()
                        .from(TeachersTable.class)
                        .where("mid = ?", publisherId)
                        .executeSingle();

                if (teachersTable != null) {
                    toolbarTitle.setText("کتاب های " + teachersTable.title);
                }
            }
        } else if (xType == 2) {
            toolbarTitle.setText("جزوات دانشگاهی");
        }

        // The same recycler as booksRecycler, found again. This reference gets the adapter and
        // click support, and booksRecycler is handed to the adapter constructor.
        RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.books_recycler);

        swipyRefreshLayout = (SwipyRefreshLayout) v.findViewById(R.id.swipyrefreshlayout);
        swipyRefreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                // Like load-more, a swipe asks for the next page. Once the last page is reached,
                // a swipe only clears the spinner and sends nothing.
                if (!endReached) {
                    swipyRefreshLayout.setRefreshing(true);
                    page = page + 1;
                    refreshBooks("0");
                } else {
                    swipyRefreshLayout.setRefreshing(false);
                }
            }
        });


        // Width and height stay 0 if the fragment has no activity yet; they are passed on to the
        // adapter.
        DisplayMetrics displaymetrics = new DisplayMetrics();
        if (getActivity() != null) {
            getActivity().getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
        }

        // viewType is read here, so a view recreated after a toggle keeps the chosen mode.
        adapter = new GridRecyclerAdapter(getActivity(), books, booksRecycler, displaymetrics.widthPixels, displaymetrics.heightPixels);
        adapter.setView_type(viewType);
        // The click position indexes books directly, so adapter positions must match the list
        // order.
        ItemClickSupport.addTo(mRecyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                Bundle bundle = new Bundle();
                bundle.putString("Bookid", books.get(position).Bookid);
                Fragment fragment = new BookDetailFragment();
                fragment.setArguments(bundle);
                ((MainActivity) contextRef.get()).pushFragment(fragment);
            }
        });
        // Ignored once endReached is set. Otherwise it advances the page and shows the swipe
        // spinner while the request runs.
        adapter.setOnLoadMoreListener(new OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                if (!endReached) {
                    swipyRefreshLayout.setRefreshing(true);
                    page = page + 1;
                    refreshBooks("0");
                }
            }
        });
        mRecyclerView.setAdapter(adapter);

        // Fetches only when the list is empty. A showcase sends firstrequest "0"; every other list
        // sends "1" and shows both the retry and loading layouts.
        if (books.size() < 1) {
            if (vitrinId != null && !vitrinId.isEmpty() && !vitrinId.equals("-")) {
                setLoadingVisible(true);
                endReached = false;
                refreshBooks("0");
            } else {
                setRetryVisible(true);
                setLoadingVisible(true);
                endReached = false;

                refreshBooks("1");
            }
        }

        // Toggles between grid and detailed mode. The icon shows the mode a tap would switch to,
        // and viewType mirrors the adapter for later recreation.
        viewTypeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (adapter.getView_type() == AppConfig.BOOK_VIEW_TYPE_GRID) {
                    adapter.setView_type(AppConfig.BOOK_VIEW_TYPE_DETAILED);
                    viewType = AppConfig.BOOK_VIEW_TYPE_DETAILED;
                    viewTypeImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_view_module_black_24dp, null));
                } else {
                    adapter.setView_type(AppConfig.BOOK_VIEW_TYPE_GRID);
                    viewType = AppConfig.BOOK_VIEW_TYPE_GRID;
                    viewTypeImage.setImageDrawable(VectorDrawableCompat.create(getResources(), R.drawable.ic_view_list_vector, null));
                }
            }
        });

        v.findViewById(R.id.filter_clicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Preselects the dialog rows from the current flags, so the dialog opens with the
                // filters in force.
                String[] items = getResources().getStringArray(R.array.filter_items);
                List<Integer> selected = new ArrayList<>();
                if (hasPic.equals("1"))
                    selected.add(0);
                if (isBook.equals("1"))
                    selected.add(1);
                if (isDigital.equals("1"))
                    selected.add(2);
                new MaterialDialog.Builder(contextRef.get())
                        .items(items)
                        .itemsCallbackMultiChoice(selected.toArray(new Integer[selected.size()]), new MaterialDialog.ListCallbackMultiChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, Integer[] which, CharSequence[] text) {
                                // All flags are cleared first, so unticked rows turn off. Example:
                                // which = [0, 2] gives hasPic "1", isBook "0", isDigital "1".
                                hasPic = "0";
                                isBook = "0";
                                isDigital = "0";
                                for (int idx : which) {
                                    if (idx == 0) {
                                        hasPic = "1";
                                    } else if (idx == 1) {
                                        isBook = "1";
                                    } else if (idx == 2) {
                                        isDigital = "1";
                                    }
                                }
                                // The version is raised before clearing, so replies still in
                                // flight for the old filters are dropped instead of being appended
                                // to the new list.
                                listVersion++;
                                books.clear();
                                adapter.notifyDataSetChanged();
                                setLoadingVisible(true);
                                endReached = false;

                                page = 1;
                                refreshBooks("0");
                                return false;
                            }
                        })
                        .widgetColorRes(R.color.colorPrimary)
                        .positiveText("اعمال")
                        .positiveColorRes(R.color.colorPrimaryDark)
                        .theme(Theme.LIGHT)
                        .show();
            }
        });

        v.findViewById(R.id.sort_clicker).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                String[] items = getResources().getStringArray(R.array.sort_items);
                // Preselects the current sort by mapping the title back to its dialog index.
                int selected = func.getSortIndexByTitle(sortBy);
                new MaterialDialog.Builder(contextRef.get())
                        .items(items)
                        .itemsCallbackSingleChoice(selected, new MaterialDialog.ListCallbackSingleChoice() {
                            @Override
                            public boolean onSelection(MaterialDialog dialog, View view, int which, CharSequence text) {
                                sortBy = func.getSortTitleByIndex(which);
                                // Same reset as the filter dialog: drop in-flight replies, empty
                                // the list and fetch page 1 again.
                                listVersion++;
                                books.clear();
                                adapter.notifyDataSetChanged();
                                setLoadingVisible(true);
                                endReached = false;
                                page = 1;
                                refreshBooks("0");
                                return false;
                            }
                        })
                        .widgetColorRes(R.color.colorPrimary)
                        .theme(Theme.LIGHT)
                        .show();
            }
        });
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }


    @Override
    public void onResume() {
        super.onResume();
        resumed = true;
        updateCartCount();
        // A list left empty with no load showing, for example after a failed first load while
        // paused, gets the retry layout on return.
        if (books.size() < 1) {
            if (loadingLayout != null && loadingLayout.getVisibility() != View.VISIBLE) {
                setRetryVisible(true);
            }
        }
    }

    /**
     * Sends one page request with the current fields. firstrequest is passed through as is, the
     * adapter is marked loading, and any earlier no-results layout is cleared.
     */
    public void refreshBooks(final String firstrequest) {

        adapter.setLoading();
        emptyResult = false;
        noResultsLayout.setVisibility(View.GONE);

        // Captured per request so the listeners can tell whether a filter or sort change happened
        // while it was in flight.
        final int version = listVersion;
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // A stale reply is dropped without touching the spinner, the adapter or the
                // layouts.
                if (version != listVersion)
                    return;
                swipyRefreshLayout.setRefreshing(false);

                try {
                    // Parsing runs in BookLoadTask. The task captures listVersion again when it is
                    // created, so a change made during parsing also drops the result.
                    BookLoadTask loadTask = new BookLoadTask();
                    loadTask.execute(response);
                } catch (Exception e) {
                    e.printStackTrace();

                    setLoadingVisible(false);
                    if (books.size() < 1)
                        setRetryVisible(true);

                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                if (version != listVersion)
                    return;
                // A failed next page is asked for again by the next load-more or swipe.
                adapter.setLoaded();
                // Lowering the page makes the next load-more or swipe ask for the same page again.
                // Page 1 is never lowered below 1.
                if (page > 1)
                    page = page - 1;
                setLoadingVisible(false);
                if (books.size() < 1)
                    setRetryVisible(true);

            }
        }) {


            // Volley calls this when it builds the body, so page and the filters are read at send
            // time, not when refreshBooks ran.
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();

                params.put("status", "getbooks");
                params.put("page", "" + page);
                params.put("firstrequest", firstrequest);
                // Fifty rows per page, matching the threshold that sets endReached in
                // BookLoadTask.
                params.put("showres", "50");
                params.put("pricerange", priceRange);
                params.put("publisherid", publisherId);
                params.put("isdigital", isDigital);
                params.put("isbook", isBook);
                params.put("haspic", hasPic);
                params.put("categoryid", subCatId);
                params.put("sortby", sortBy);
                // vitrinid is left out entirely when there is no showcase, unlike the other fields
                // that are always sent.
                if (vitrinId != null && !vitrinId.equals("")) {
                    params.put("vitrinid", vitrinId);
                }
                params.put("xtype", "" + xType);
                params.put("maincatid", mainCatId);

                Log.e("rayanBBOOKK", params.toString());
                return params;
            }

        };
        // A 15-second timeout with a retry count of -1, so Volley makes no second attempt and goes
        // straight to the error listener.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000, -1, 0.0F));
        AppController.getInstance().addToRequestQueue(strReq, "req_refresh_all");
    }

    /**
     * Exceptions are caught and printed, so a call made before the layouts exist does nothing.
     */
    private void setRetryVisible(boolean visible) {
        try {
            if (visible) {
                retryLayout.setVisibility(View.VISIBLE);
            } else {
                retryLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void setLoadingVisible(boolean visible) {
        try {
            if (visible) {
                loadingLayout.setVisibility(View.VISIBLE);
            } else {
                // Hiding is delayed by 300 ms and also stops the swipe spinner, so both clear
                // together after a load finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        loadingLayout.setVisibility(View.GONE);
                        if (swipyRefreshLayout.isRefreshing()) {
                            swipyRefreshLayout.setRefreshing(false);
                        }
                    }
                }, 300);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parses one page into rows and the optional toolbar title. The task returns null, and
     * onPostExecute works from the fields it filled.
     */
    public class BookLoadTask extends AsyncTask<String, Void, String> {

        /**
         * Empty unless the reply carries one. An empty or "-" title leaves the toolbar as it was.
         */
        String title = "";
        // The page's rows, handed to books on the main thread in onPostExecute, unless the list
        // was emptied for other filters since the page was asked for.
        List<BookListItem> rows = new ArrayList<>();
        /**
         * Read when the task is constructed inside onResponse, on the main thread.
         */
        int version = listVersion;

        @Override
        protected String doInBackground(String... params) {
            // func.fixEncoding runs on the raw reply before JSON parsing.
            String json = func.fixEncoding(params[0]);

            try {


                JSONObject json_obj = new JSONObject(json);
                // "Result" as "-" means no more pages: endReached is set and no rows are added.
                // "books" as "-" instead marks an empty result.
                if (!json_obj.optString("Result").equals("-")) {

                    JSONObject json_result = json_obj.optJSONObject("Result");
                    if (!json_result.optString("books").equals("-")) {

                        // Rows sit in an object keyed "0", "1" and so on, so length() is the row
                        // count. Example: 50 rows leave more pages possible, 12 rows set
                        // endReached.
                        JSONObject json_books = json_result.optJSONObject("books");

                        //check pagination
                        endReached = json_books.length() < 50;

                        JSONObject json_book;
                        for (int i = 0; i < json_books.length(); i++) {
                            json_book = json_books.optJSONObject(i + "");
                            Integer info = 0;
                            String digid = json_book.optString("digitalbookid");
                            Integer anbar = json_book.optInt("anbar", 0);
                            // digitalbookid "-" means no e-book and anbar above 0 means physical
                            // stock. Example: a digital id with anbar 3 gives VERSION_TYPE_BOTH. A
                            // negative anbar matches no case and leaves info at 0.
                            if (digid.equals("-") && anbar == 0) {
                                info = AppConfig.VERSION_TYPE_NONE;
                            } else if (!digid.equals("-") && anbar == 0) {
                                info = AppConfig.VERSION_TYPE_ONLY_EBOOK;
                            } else if (digid.equals("-") && anbar > 0) {
                                info = AppConfig.VERSION_TYPE_ONLY_PHYSICAL;
                            } else if (!digid.equals("-") && anbar > 0) {
                                info = AppConfig.VERSION_TYPE_BOTH;
                            }
                            // In cover and info, "|" is replaced with "/", and the cover also gets
                            // "&fillit=220x309" appended.
                            rows.add(new BookListItem(json_book.optString("bookname"), json_book.optString("cover").replace("|", "/") + "&fillit=220x309", json_book.optString("bookid"), json_book.optString("author"), json_book.optString("price"),
                                    digid, json_book.optString("digitalprice"), json_book.optString("info").replace("|", "/"), info, json_book.optString("rate"), json_book.optString("price0"), json_book.optString("digitalprice0"), json_book.optString("lang")));
                        }
                        title = json_result.optString("title");
                    } else {
                        emptyResult = true;
                    }
                } else {
                    endReached = true;
                }

            } catch (Exception e) {
                e.printStackTrace();
                if (books.size() > 0) {
                    setRetryVisible(false);
                } else {
                    setRetryVisible(true);
                }
            }


            // The result is always null; the task passes its output through its fields instead.
            return null;
        }

        @Override
        protected void onPreExecute(){
            super.onPreExecute();

            books.size();
        }

        protected void onPostExecute(String result) {

            super.onPostExecute(result);

            // Dropped when a filter or sort change raised listVersion after this task was created.
            if (version != listVersion)
                return;
            try {
                // While the fragment is paused, the title and the empty and retry layouts are
                // skipped. The rows, the adapter refresh, setLoaded and hiding the spinner still
                // run, so the adapter is unlocked for the next load-more.
                books.addAll(rows);
                adapter.notifyDataSetChanged();
                if (resumed) {

                    if (!title.isEmpty() && !title.equals("-")) {
                        toolbarTitle.setText(title);
                    }

                    if (books.size() > 0) {
                        setRetryVisible(false);

                    } else {
                        if (emptyResult) {
                            noResultsLayout.setVisibility(View.VISIBLE);
                        } else {
                            setRetryVisible(true);
                        }
                    }

                }
                // Runs even while paused, so the adapter leaves its loading state and later
                // load-more calls are not blocked.
                adapter.setLoaded();
                setLoadingVisible(false);

            } catch (Exception e) {
                e.printStackTrace();
                if (books.size() > 0) {
                    setRetryVisible(false);

                } else {
                    setRetryVisible(true);
                }
            }


        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            setLoadingVisible(false);

            if (books.size() > 0) {
                setRetryVisible(false);

            } else {
                setRetryVisible(true);
            }
        }

        @Override
        protected void onCancelled(String response) {
            super.onCancelled(response);

            if (books.size() > 0) {
                setRetryVisible(false);

            } else {
                setRetryVisible(true);
            }
        }
    }

}
