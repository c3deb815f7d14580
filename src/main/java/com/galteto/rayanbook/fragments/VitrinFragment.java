/*
 * Shows a storefront screen built from locally stored rows and refreshed from the server.
 * onCreateView wires the refresh, cart and retry controls, draws whatever rows the database
 * already holds with buildViews, then calls fetchVitrinFromServer. That request hands the response
 * to populateVitrinData; once it reports completion while the fragment is resumed, buildViews runs
 * again. buildViews turns each row into a banner image, a horizontal book list with an optional
 * header, or a WebView of decoded HTML, and every click leads to MainActivity.pushFragment or an
 * ACTION_VIEW intent. The resumed flag, set in onResume and cleared in onPause, gates that
 * rebuild.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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
import com.galteto.rayanbook.Async.populateVitrinData;
import com.galteto.rayanbook.DBOs.Book;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.VitrinTable;
import com.galteto.rayanbook.Interfaces.PostExecuteListener;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookListItem;
import com.galteto.rayanbook.adapter.BooksRecyclerAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.func;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class VitrinFragment extends BaseFragment {
    /**
     * Set in onAttach and read by every view builder and click handler; the casts to MainActivity
     * below assume the host activity is a MainActivity.
     */
    public WeakReference<Context> contextRef;
    public TextView cartCountView;
    public LinearLayout mainLinearLayout;
    /**
     * Rows loaded by the last buildViews call; fetchVitrinFromServer reads its size, so buildViews
     * must have run first.
     */
    public List<VitrinTable> vitrinTables;
    public RelativeLayout retryLayout,loadingLayout;
    public SwipyRefreshLayout refreshLayout;
    /**
     * True only between onResume and onPause; a server response that finishes outside that window
     * does not rebuild the views.
     */
    public boolean resumed=false;
    @Override
    public void onAttach(Context context) {
        super.onAttach(context); 
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view= inflater.inflate(R.layout.vitrin_fragment, container,false);
        view.setTag("VitrinFragment");

        retryLayout= view.findViewById(R.id.retryLayout);
        loadingLayout= view.findViewById(R.id.loadingLayout);
        cartCountView= view.findViewById(R.id.cart_count);

        // A swipe in either direction starts a new server fetch; buildViews or the error listener
        // stops the spinner.
        refreshLayout= view.findViewById(R.id.vitrin_refresh);
        refreshLayout.setOnRefreshListener(new SwipyRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh(SwipyRefreshLayoutDirection direction) {
                fetchVitrinFromServer();
            }
        });

        view.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(contextRef.get(), CartActivity.class));
            }
        });

        // Swaps the retry panel for the loading panel before fetching, so only one of the two
        // shows while the request is pending.
        view.findViewById(R.id.retryBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                retryLayout.setVisibility(View.GONE);
                loadingLayout.setVisibility(View.VISIBLE);
                fetchVitrinFromServer();
            }
        });
        mainLinearLayout= view.findViewById(R.id.mainLinearLayout);
        // Draws the stored rows before the network call, which also fills vitrinTables for the
        // size check in fetchVitrinFromServer.
        buildViews();
        fetchVitrinFromServer();
        return view;
    }

    /**
     * Rebuilds the whole screen from the VitrinTable rows in the order the query returns them;
     * rows whose xtype matches no case add nothing.
     */
    public final void buildViews() {
        refreshLayout.setRefreshing(false);
        vitrinTables=new Select().from(VitrinTable.class).execute();
        LinearLayout.LayoutParams lp=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        // Clearing first lets repeated calls after each fetch replace the content rather than
        // append to it.
        mainLinearLayout.removeAllViews();
        for (int i=0;i<vitrinTables.size();i++){
            final VitrinTable vitrinTable=vitrinTables.get(i);
            switch (vitrinTable.xtype){

                case "banner":
                    ImageView view=new ImageView(contextRef.get());
                    view.setLayoutParams(lp);
                    view.setAdjustViewBounds(true);
                    // Every '|' in the stored path becomes '/', so "a|b|c.png" loads as
                    // "a/b/c.png".
                    Picasso.get().load(vitrinTable.pic.replace("|","/")).into(view);
                    view.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The checks run in order: a link starting with "http" opens
                            // externally, otherwise the first of "bookid:" and "vitrinid:" it
                            // contains picks the screen, and anything else does nothing.
                            if (vitrinTable.linkto.startsWith("http")){
                                Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(vitrinTable.linkto.replace("|","/")));
                                startActivity(intent);
                            }
                            else if (vitrinTable.linkto.contains("bookid:")){
                                // Removing the prefix leaves the id, so "bookid:42" gives "42"; a
                                // bare "bookid:" leaves an empty string and no screen is opened.
                                String bookId=vitrinTable.linkto.replace("bookid:","");
                                if (!bookId.isEmpty()) {
                                    Bundle bundle=new Bundle();
                                    bundle.putString("Bookid",bookId);
                                    Fragment bookDetailFragment=new BookDetailFragment();
                                    bookDetailFragment.setArguments(bundle);
                                    ((MainActivity)contextRef.get()).pushFragment(bookDetailFragment);
                                }
                            }
                            else if (vitrinTable.linkto.contains("vitrinid:")){
                                String vitrinId=vitrinTable.linkto.replace("vitrinid:","");
                                if (!vitrinId.isEmpty()) {
                                    Bundle bundle=new Bundle();
                                    bundle.putString("vitrinid",vitrinId);
                                    Fragment bookListFragment=new BookListFragment();
                                    bookListFragment.setArguments(bundle);
                                    ((MainActivity)contextRef.get()).pushFragment(bookListFragment);
                                }
                            }
                        }
                    });
                    mainLinearLayout.addView(view);
                break;
                case "booklist":
                    // Ids are joined by '-', so "12-7-30" gives three lookups; ids with no stored
                    // Book are skipped, so list positions match only the books found.
                    String [] ids= vitrinTable.list.split("-");
                    List<BookListItem> items=new ArrayList<>();
                    for(String id : ids){
                        Book book=new Select().from(Book.class).where("Bookid = ?",id).executeSingle();
                        if (book!=null) {
                            // buy type depends on whether a digital edition exists and whether the book is in stock
                            Integer xbuytype=0;
                            if (book.digitalBookid.equals("-") && book.anbar==0)
                                xbuytype=AppConfig.VERSION_TYPE_NONE;
                            else if (!book.digitalBookid.equals("-") && book.anbar==0)
                                xbuytype=AppConfig.VERSION_TYPE_ONLY_EBOOK;
                            else if (book.digitalBookid.equals("-") && book.anbar>0)
                                xbuytype=AppConfig.VERSION_TYPE_ONLY_PHYSICAL;
                            else if (!book.digitalBookid.equals("-") && book.anbar>0)
                                xbuytype=AppConfig.VERSION_TYPE_BOTH;
                            items.add(new BookListItem(book.title, book.coverUrl, book.Bookid,book.author,
                                                            book.price,book.digitalBookid,book.digitalprice,
                                                                book.info,xbuytype,book.rate,book.price0,
                                                                                    book.digitalprice0,book.lang));
                        }
                    }

                    RecyclerView recyclerView=new RecyclerView(contextRef.get());
                    recyclerView.setLayoutParams(lp);
                    // Horizontal scrolling with nested scrolling off lets the outer vertical
                    // layout keep its own scroll while each list scrolls sideways.
                    LinearLayoutManager layoutManager=new LinearLayoutManager(contextRef.get(),LinearLayoutManager.HORIZONTAL,false);
                    recyclerView.setAdapter(new BooksRecyclerAdapter(new WeakReference<Context>(contextRef.get()),items));
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setNestedScrollingEnabled(false);
                    recyclerView.setOverScrollMode(View.OVER_SCROLL_NEVER);
                    recyclerView.setBackgroundColor(Color.WHITE);
                    // The position indexes the same items list given to the adapter, so the
                    // clicked entry's Bookid opens its detail screen.
                    ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
                        @Override
                        public void onItemClicked(RecyclerView recyclerView, int position, View view) {
                            Bundle bundle=new Bundle();
                            bundle.putString("Bookid",items.get(position).Bookid);
                            Fragment bookDetailFragment=new BookDetailFragment();
                            bookDetailFragment.setArguments(bundle);
                            ((MainActivity)contextRef.get()).pushFragment(bookDetailFragment);
                        }
                    });

                    // A thin strip using the nav_shadow drawable, rotated 180 degrees, sits under
                    // the list and is followed by an empty 16sdp gap before the next row.
                    int height=getResources().getDimensionPixelSize(R.dimen._6sdp);
                    LinearLayout.LayoutParams lp2=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height);
                    ImageView imageView=new ImageView(contextRef.get());
                    imageView.setBackgroundResource(R.drawable.nav_shadow);
                    imageView.setRotation(180);
                    imageView.setLayoutParams(lp2);

                    int height2=getResources().getDimensionPixelSize(R.dimen._16sdp);
                    LinearLayout.LayoutParams lp3=new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,height2);
                    ImageView imageView2=new ImageView(contextRef.get());
                    imageView2.setLayoutParams(lp3);

                    // A title of "-" means no header; otherwise a tappable header opening this
                    // row's full list is added, followed by a white 6sdp spacer that reuses lp2.
                    if (!vitrinTable.title.equals("-")){
                        View header= LayoutInflater.from(contextRef.get()).inflate(R.layout.title_header,null);
                        ((android.widget.TextView) header.findViewById(R.id.title)).setText(func.FarsiNum(vitrinTable.title));
                        header.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                Bundle bundle=new Bundle();
                                bundle.putString("vitrinid",vitrinTable.VitrinID);
                                Fragment bookListFragment=new BookListFragment();
                                bookListFragment.setArguments(bundle);
                                ((MainActivity)contextRef.get()).pushFragment(bookListFragment);
                            }
                        });
                        mainLinearLayout.addView(header);

                        ImageView imageView3=new ImageView(contextRef.get());
                        imageView3.setLayoutParams(lp2);
                        imageView3.setBackgroundColor(Color.WHITE);

                        mainLinearLayout.addView(imageView3);
                    }

                    // Final order for a titled row: header, white spacer, list, shadow strip,
                    // empty gap.
                    mainLinearLayout.addView(recyclerView);

                    mainLinearLayout.addView(imageView);
                    mainLinearLayout.addView(imageView2);

                break;
                case "html":
                    WebView webView=new WebView(contextRef.get());
                    webView.setLayoutParams(lp);
                    // descript holds Base64 text that is decoded to bytes and read as UTF-8; if
                    // the charset lookup fails, html stays null.
                    byte[] descBytes= Base64.decode(vitrinTable.descript,Base64.DEFAULT);
                    String html=null;
                    try {
                         html=new String(descBytes,"UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                    webView.getSettings().setJavaScriptEnabled(true);
                    // With JavaScript on, page script can call app.linkto(...), which routes
                    // through WebViewJavaScriptInterface.follow.
                    webView.addJavascriptInterface(new WebViewJavaScriptInterface(),"app");
                    webView.loadDataWithBaseURL("",html,"text/html","UTF-8","");
                    mainLinearLayout.addView(webView);
                break;
            }
        }
    }

    /**
     * Marks the Volley cache entry under the request tag as fully expired, then fetches the
     * storefront JSON and stores it.
     */
    public final void fetchVitrinFromServer() {
        AppController.getInstance().getRequestQueue().getCache().invalidate("req_refresh_vitrin", true);
        retryLayout.setVisibility(View.GONE);
        // The full-screen loader appears only when no stored rows exist; otherwise the old content
        // stays visible during the refresh.
        if (vitrinTables.size()<1)
            loadingLayout.setVisibility(View.VISIBLE);
        // The random query value makes each request URL differ, so an earlier cached response for
        // another URL is not reused.
        StringRequest request=new StringRequest(Request.Method.GET, AppConfig.URL_API+"vitrin.json?x="+new Random().nextInt(), new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {

                new populateVitrinData(new PostExecuteListener() {
                    @Override
                    public void onPostExecute() {

                        // While paused, the stored data is still updated, but the views and
                        // loading panel are left as they are until buildViews runs again.
                        if (resumed){
                            buildViews();
                            loadingLayout.setVisibility(View.GONE);
                        }
                    }
                }).execute(s);
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                refreshLayout.setRefreshing(false);
                loadingLayout.setVisibility(View.GONE);
                // The retry panel appears only when nothing is drawn; if stored rows are already
                // on screen, the failure leaves them showing.
                if (mainLinearLayout.getChildCount()>0)
                    retryLayout.setVisibility(View.GONE);
                else
                    retryLayout.setVisibility(View.VISIBLE);
            }
        });

        // 10 000 ms timeout and no backoff growth; with a retry count below zero, Volley makes no
        // second attempt after the first failure.
        request.setRetryPolicy(new DefaultRetryPolicy(10*1000,-1,0.0f));
        AppController.getInstance().addToRequestQueue(request,"req_refresh_vitrin");
    }

    /**
     * The badge shows the number of CartTable rows, passed through func.FarsiNum, and is hidden
     * when there are none.
     */
    public final void updateCartCount(){
        List<CartTable> cartTables=new Select().from(CartTable.class).execute();
        if (cartTables.size()==0){
            cartCountView.setVisibility(View.GONE);
        }
        else{
            cartCountView.setVisibility(View.VISIBLE);
            cartCountView.setText(func.FarsiNum(""+cartTables.size()));
        }
    }

    /**
     * Bridge registered on each HTML WebView under the name "app".
     */
    public class WebViewJavaScriptInterface{
       // Called on a WebView thread, so the link is followed on the main looper.
       @JavascriptInterface
        public void linkto(final String linkto){
           new Handler(contextRef.get().getMainLooper()).post(new Runnable() {
               @Override
               public void run() {
                   follow(linkto);
               }
           });
        }

        public void follow(String linkto){
           if (linkto.startsWith("http")){
               Intent intent=new Intent(Intent.ACTION_VIEW, Uri.parse(linkto.replace("|","/")));
               startActivity(intent);
           }
           else if (linkto.contains("bookid:")){
               String bookId=linkto.replace("bookid:","");
               if (!bookId.isEmpty()) {
                   Bundle bundle=new Bundle();
                   bundle.putString("Bookid",bookId);
                   Fragment bookDetailFragment=new BookDetailFragment();
                   bookDetailFragment.setArguments(bundle);
                   ((MainActivity)contextRef.get()).pushFragment(bookDetailFragment);
               }
           }
           else if (linkto.contains("vitrinid:")){
               String vitrinId=linkto.replace("vitrinid:","");
               if (!vitrinId.isEmpty()) {
                   Bundle bundle=new Bundle();
                   bundle.putString("vitrinid",vitrinId);
                   Fragment bookListFragment=new BookListFragment();
                   bookListFragment.setArguments(bundle);
                   ((MainActivity)contextRef.get()).pushFragment(bookListFragment);
               }
           }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set before updateCartCount so responses finishing from now on rebuild the views; the
        // badge refresh also picks up changes made in CartActivity.
        resumed=true;
        updateCartCount();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared so responses that finish while the screen is hidden do not touch the views.
        resumed=false;
    }
}
