/*
 * Shows a list of categories in one of two modes, chosen by the main_cat_id argument. With no id
 * it is the home screen: showMainCategories lists the main categories from MainCatTable, and
 * fetchCategories downloads the whole catalogue, rewrites four local tables and then shows it.
 * With an id it lists publishers for "-2", teachers for "-3", or otherwise one main category's sub
 * categories, all read from the local tables, and a tap pushes BookListFragment. The items list is
 * shared with CatsRecyclerAdapter and refilled in place. The active flag, set in onResume and
 * cleared in onPause, gates view changes made by network callbacks.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayout;
import com.omadahealth.github.swipyrefreshlayout.library.SwipyRefreshLayoutDirection;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.Async.getInitialStuffSplash;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.MainCatTable;
import com.galteto.rayanbook.DBOs.PublishersTable;
import com.galteto.rayanbook.DBOs.SubCatTable;
import com.galteto.rayanbook.DBOs.TeachersTable;
import com.galteto.rayanbook.Interfaces.InitialStuffGrabFinished;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.SimpleListItem;
import com.galteto.rayanbook.adapter.CatsRecyclerAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.func;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CatsFragment extends BaseFragment
{
    /**
     * Set in onAttach. It is read for the layout manager, for the cart intent and for the
     * MainActivity casts in the click handlers.
     */
    public WeakReference<Context> contextRef;
    /**
     * Created in onCreate and cleared in onCreateView. The adapter holds this same list, so
     * showMainCategories refills it in place before notifying.
     */
    public List<SimpleListItem> items;
    public TextView cartCount;
    /**
     * retryLayout is shown after a network error or when no main categories exist locally.
     * loadingLayout is shown while a fetch is under way.
     */
    public RelativeLayout retryLayout, loadingLayout;
    public AutofitTextView toolbarTitle;
    public CatsRecyclerAdapter adapter;
    public RecyclerView recycler;
    public ImageView backButton;
    /**
     * Null or empty selects home mode. "-2" selects publishers, "-3" selects teachers, and any
     * other value is matched as a main category's mid.
     */
    public String mainCatId;
    public SwipyRefreshLayout refreshLayout;
    /**
     * True only between onResume and onPause. Network callbacks change the views only while it is
     * true.
     */
    public boolean active = false;
    public LinearLayout moreOptionsLayout;


    public CatsFragment() { }



    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.contextRef = new WeakReference(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);


        if (getArguments( ) != null)
        {
            // Without arguments, mainCatId stays null, which means home mode.
            mainCatId = getArguments().getString("main_cat_id");
        }
        items = new ArrayList<>();
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.cats_fragment, container, false);
        layout.setTag("CatsFragment");


        retryLayout = (RelativeLayout) layout.findViewById(R.id.retryLayout);
        loadingLayout = (RelativeLayout) layout.findViewById(R.id.loadingLayout);
        cartCount = (TextView) layout.findViewById(R.id.cart_count);
        toolbarTitle = (AutofitTextView) layout.findViewById(R.id.toolbar_title);
        recycler = (RecyclerView) layout.findViewById(R.id.catsRecycler);
        backButton = (ImageView) layout.findViewById(R.id.toolbar_back_btn);
        refreshLayout = (SwipyRefreshLayout) layout.findViewById(R.id.cats_refresh);
        moreOptionsLayout = (LinearLayout) layout.findViewById(R.id.more_options_layout);


        layout.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(contextRef.get(), CartActivity.class));
            }
        });


        layout.findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Retry hides this view first. fetchCategories then shows the loading view, and if
                // the request fails the error listener shows the retry view again.
                retryLayout.setVisibility(View.GONE);
                fetchCategories();
            }
        });


        // Pull-to-refresh reruns getInitialStuffSplash and then, in home mode, re-reads main
        // categories from the local tables. It does not go through fetchCategories.
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                getInitialStuffSplash grabbingStuff = new getInitialStuffSplash(new SessionManager(contextRef), new InitialStuffGrabFinished() {
                    @Override
                    public void onPostExecute() {
                        refreshLayout.setRefreshing(false);
                        if(mainCatId == null || mainCatId.isEmpty())
                        {
                            showMainCategories();
                        }
                    }
                });
                grabbingStuff.execute();
            }
        });


        recycler.setNestedScrollingEnabled(false);


        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity) contextRef.get()).onBackPressed();
            }
        });


        // onCreateView can run more than once for the same fragment instance, so the list made in
        // onCreate is cleared here rather than appended to.
        if(items != null)
        {
            items.clear();
        }
        else
        {
            items = new ArrayList<>();
        }


        // Hidden in every mode. Only showMainCategories makes it visible again, and only when at
        // least one main category exists.
        layout.findViewById(R.id.more_options_layout).setVisibility(View.GONE);


        if(mainCatId != null && !mainCatId.isEmpty()) // if we are in catagories mode
        {
            // Publisher mode adds one row per PublishersTable row, with its mid, title and
            // totalbooks. Teacher mode below does the same with TeachersTable.
            if(mainCatId.equals("-2")) { // publisher
                toolbarTitle.setText("\u0644\u06cc\u0633\u062a \u0646\u0627\u0634\u0631\u06cc\u0646");


                List<PublishersTable> publishers = new Select().from(PublishersTable.class).execute();
                for(PublishersTable cat: publishers)
                {
                    items.add(new SimpleListItem(cat.mid, cat.title , cat.totalbooks));
                }
            }
            else if(mainCatId.equals("-3")) { // Teachers
                toolbarTitle.setText("\u0644\u06cc\u0633\u062a \u0627\u0633\u0627\u062a\u06cc\u062f");


                List<TeachersTable> teachers = new Select().from(TeachersTable.class).execute();
                for(TeachersTable teacher: teachers)
                {
                    items.add(new SimpleListItem(teacher.mid, teacher.title , teacher.totalbooks));
                }
            }
            else // sub categories
            {
                // Only the sub categories whose maincatid equals mainCatId are selected, with the
                // id bound as a query parameter.
                List<SubCatTable> sub_cats = new Select().from(SubCatTable.class).where("maincatid = ?", mainCatId).execute();


                MainCatTable maincat = new Select().from(MainCatTable.class).where("mid = ?",mainCatId).executeSingle();
                // When the main category exists, a leading row with id "-1" stands for all of its
                // books. For example, a main category with three sub categories gives four rows,
                // the first with id "-1". When it is missing, only the sub categories are listed
                // and the title keeps the layout's text.
                if(maincat != null)
                {
                    toolbarTitle.setText("\u062f\u0633\u062a\u0647 \u0647\u0627"+" > "+maincat.title);
                    items.add(new SimpleListItem("-1", "\u0647\u0645\u0647 \u06a9\u062a\u0627\u0628 \u0647\u0627\u06cc " + maincat.title, maincat.totalbooks));
                }
                for(SubCatTable cat: sub_cats)
                {
                    items.add(new SimpleListItem(cat.mid, cat.title , cat.totalbooks));
                }
            }


            // A tap opens BookListFragment with this fragment's mainCatId and the tapped row's id
            // as sub_cat_id. For the all-books row the sub id is "-1"; in publisher or teacher
            // mode the main id is "-2" or "-3".
            ItemClickSupport.addTo(recycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v)
                {
                    Bundle args = new Bundle();
                    args.putString("main_cat_id", mainCatId);
                    args.putString("sub_cat_id", items.get(position).id);
                    Fragment fragment = new BookListFragment();
                    fragment.setArguments(args);


                    ((MainActivity)contextRef.get()).pushFragment(fragment);
                }
            });
            // The back button is made visible only in category mode. In home mode it keeps the
            // visibility the layout gives it.
            backButton.setVisibility(View.VISIBLE);
        }
        else  // if we are in home page mode
        {
            // Home mode reads only the local main categories here; fetchCategories is not called
            // from this method. If the table is empty, showMainCategories shows the retry view.
            showMainCategories();
        }




        // The row is shown by showMainCategories, now or after a retry or pull brings categories,
        // so these options are wired in home mode. jozve_layout opens BookListFragment with
        // main_cat_id "-1" and an empty sub_cat_id. publisher_layout and teacher_layout open
        // another CatsFragment in its "-2" or "-3" mode.
        if(mainCatId == null || mainCatId.isEmpty())
        {
            layout.findViewById(R.id.jozve_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("main_cat_id", "-1");
                    args.putString("sub_cat_id", "");
                    Fragment fragment = new BookListFragment();
                    fragment.setArguments(args);


                    ((MainActivity)contextRef.get()).pushFragment(fragment);
                }
            });


            layout.findViewById(R.id.publisher_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("main_cat_id", "-2");
                    Fragment fragment = new CatsFragment();
                    fragment.setArguments(args);


                    ((MainActivity)contextRef.get()).pushFragment(fragment);
                }
            });


            layout.findViewById(R.id.teacher_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Bundle args = new Bundle();
                    args.putString("main_cat_id", "-3");
                    Fragment fragment = new CatsFragment();
                    fragment.setArguments(args);


                    ((MainActivity)contextRef.get()).pushFragment(fragment);
                }
            });
        }


        // During the first build, adapter is still null when showMainCategories runs above, so its
        // notify is skipped. The adapter made here starts with the already filled list.
        adapter = new CatsRecyclerAdapter(items);
        LinearLayoutManager layoutManager = new LinearLayoutManager(contextRef.get(), LinearLayoutManager.VERTICAL, false);
        recycler.setLayoutManager(layoutManager);
        recycler.setAdapter(adapter);


        return layout;
    }


    /**
     * Shows the loading view, then queues a GET for cat.json under AppConfig.URL_API. The random x
     * value makes each URL differ, for example cat.json?x=-1234 and then cat.json?x=987, so a
     * reply cached under an earlier URL is not matched. Only the two callbacks below hide the
     * loading view, and only while the fragment is active.
     */
    public final void fetchCategories()
    {
        loadingLayout.setVisibility(View.VISIBLE);
        StringRequest strReqGetCats = new StringRequest(Request.Method.GET, AppConfig.URL_API + "cat.json?x=" + (new Random()).nextInt(), new Response.Listener<String>()
        {
            @Override
            public void onResponse(String response)
            {
                // The raw body goes through func.fixEncoding before it is logged and parsed.
                response = func.fixEncoding(response);
                // While paused, the loading view is left visible. onResume checks for that state.
                if(active)
                {
                    loadingLayout.setVisibility(View.GONE);
                }


                Log.e("rayan", "get cats response : " + response);


                // All four tables are emptied before parsing, in one transaction that is kept only
                // if the whole response parses. After this callback they hold only rows this
                // response supplied, or the old rows.
                ActiveAndroid.getDatabase().beginTransaction();
                new Delete().from(MainCatTable.class).execute();
                new Delete().from(SubCatTable.class).execute();
                new Delete().from(PublishersTable.class).execute();
                new Delete().from(TeachersTable.class).execute();


                try
                {
                    JSONObject jObj = new JSONObject(response);
                    // The expected shape is a result object holding maincat, category, publishers
                    // and teachers. Each of these is an object keyed by the strings "0", "1" and
                    // so on, not a JSON array. Any missing key throws JSONException and abandons
                    // the update.
                    JSONObject result = jObj.getJSONObject("result");


                    JSONObject maincats = result.getJSONObject("maincat");
                    JSONObject cats = result.getJSONObject("category");
                    JSONObject publishers = result.getJSONObject("publishers");
                    JSONObject teachers = result.getJSONObject("teachers");


                    for(int i = 0; i < maincats.length(); i++)
                    {
                        // Keys are read from "0" up to length()-1. Keys "0", "1", "2" give three
                        // rows, while keys "0", "2" fail on "1" and roll back the whole update.
                        JSONObject currMainCat = maincats.getJSONObject("" + i);
                        MainCatTable catTable = new MainCatTable();
                        catTable.mid = currMainCat.getString("id");
                        catTable.title = currMainCat.getString("title");
                        // totalbooks falls back to 0 when it is absent or not numeric. id and
                        // title are required.
                        catTable.totalbooks = currMainCat.optInt("totalbooks", 0);
                        catTable.save();
                    }


                    for(int i = 0; i < cats.length(); i++)
                    {
                        JSONObject currCat = cats.getJSONObject("" + i);
                        SubCatTable catTable = new SubCatTable();
                        // maincatid links each sub category to a MainCatTable mid, and category
                        // mode filters on this column.
                        catTable.maincatid = currCat.getString("maincatid");
                        catTable.mid = currCat.getString("id");
                        catTable.title = currCat.getString("title");
                        catTable.totalbooks = currCat.optInt("totalbooks", 0);
                        catTable.save();
                    }


                    for(int i = 0; i < publishers.length(); i++)
                    {
                        JSONObject currCat = publishers.getJSONObject("" + i);
                        PublishersTable pubTable = new PublishersTable();
                        pubTable.mid = currCat.getString("id");
                        pubTable.title = currCat.getString("title");
                        pubTable.totalbooks = currCat.optInt("totalbooks", 0);
                        pubTable.save();
                    }


                    for(int i = 0; i < teachers.length(); i++)
                    {
                        JSONObject currCat = teachers.getJSONObject("" + i);
                        TeachersTable tchTable = new TeachersTable();
                        tchTable.mid = currCat.getString("id");
                        tchTable.title = currCat.getString("title");
                        tchTable.totalbooks = currCat.optInt("totalbooks", 0);
                        tchTable.save();
                    }


                    // The transaction is marked successful only after all four sections parse, so
                    // the deletes and inserts commit together.
                    ActiveAndroid.getDatabase().setTransactionSuccessful();
                    ActiveAndroid.getDatabase().endTransaction();
                    if(active)
                    {
                        // The list is rebuilt from the rows just written, but only while the
                        // fragment is still resumed.
                        showMainCategories();
                    }
                }
                catch (JSONException e)
                {
                    // Parse errors are only printed. The tables keep the rows they had before.
                    e.printStackTrace();
                    ActiveAndroid.getDatabase().endTransaction();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error)
            {
                // On failure while active, the loading view is swapped for the retry view. While
                // paused nothing changes, so loading stays visible and onResume requests again.
                if(active)
                {
                    loadingLayout.setVisibility(View.GONE);
                    retryLayout.setVisibility(View.VISIBLE);
                }
            }
        });


        // The timeout is 20 000 ms with one retry. With Volley's default multiplier of 1, the
        // second try waits 20 000 + 20 000 × 1 = 40 000 ms.
        strReqGetCats.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReqGetCats, "req_getcat"); // Adding request to request queue
    }


    /**
     * Reads every MainCatTable row. With at least one row, it shows the more-options row, refills
     * items in place, sends row taps to a new CatsFragment for the tapped main category, and
     * notifies the adapter if one exists. With none, it shows the retry view and leaves items and
     * the click listener as they were.
     */
    public final void showMainCategories()
    {
        List<MainCatTable> cats = new Select().from(MainCatTable.class).execute();
        if(cats.size() > 0) {
            moreOptionsLayout.setVisibility(View.VISIBLE);


            items.clear();
            for (MainCatTable cat : cats) {
                items.add(new SimpleListItem(cat.mid, cat.title, cat.totalbooks));
            }


            // The listener is installed again on every call. It reads items at tap time, so it
            // follows later refills.
            ItemClickSupport.addTo(recycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                @Override
                public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                    Bundle args = new Bundle();
                    args.putString("main_cat_id", items.get(position).id);
                    Fragment fragment = new CatsFragment();
                    fragment.setArguments(args);


                    ((MainActivity) contextRef.get()).pushFragment(fragment);
                }
            });
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
        else
        {
            retryLayout.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Counts every CartTable row. A count of 0 hides the badge; otherwise the count is shown after
     * conversion by func.FarsiNum, so three rows pass "3".
     */
    public final void updateCartCount()
    {
        List<CartTable> cart = new Select().from(CartTable.class).execute();
        if(cart.size() == 0)
        {
            cartCount.setVisibility(View.GONE);
        }
        else
        {
            cartCount.setVisibility(View.VISIBLE);
            cartCount.setText(func.FarsiNum(cart.size() + ""));
        }
    }


    @Override
    public void onPause()
    {
        super.onPause();


        // From here on, network callbacks leave the views alone until the next onResume.
        active = false;
    }


    @Override
    public void onResume()
    {
        super.onResume();


        active = true;
        // The cart can change in CartActivity, which is opened from this screen, so the badge is
        // recounted on each resume.
        updateCartCount();
        // A reply that came while paused left the loading view up, so the categories are asked
        // for again.
        if(loadingLayout.getVisibility() == View.VISIBLE)
        {
            fetchCategories();
        }
    }
}
