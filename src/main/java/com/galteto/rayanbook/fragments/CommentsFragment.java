/*
 * Lists the comments for one book and lets a logged-in user add a new one, with the book id taken
 * from the fragment arguments. The list is always filled from the local CommentsTable.
 * onCreateView shows the stored rows first, then getComments fetches the server copy, upserts each
 * comment by commentid and reloads the list from the database. sendComment posts the typed text
 * and, on success, calls getComments, so a new comment appears through that same path. The
 * comments list is shared with the adapter, so every refresh changes it in place and then notifies
 * the adapter.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.Book;
import com.galteto.rayanbook.DBOs.CommentsTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.comment_list_item;
import com.galteto.rayanbook.adapter.CommentsRecyclerAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.LoginDialog;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsFragment extends BaseFragment {

    public static String TAG = CommentsFragment.class.getSimpleName();
    public RecyclerView commentsRecycler;
    public User_Table user;
    /**
     * Same list object the adapter was built with; reloadCommentsFromDb clears and refills it
     * rather than replacing it, which is how the adapter sees the change.
     */
    public List<comment_list_item> comments;
    public CommentsRecyclerAdapter adapter;
    /**
     * Used as the filter for both database reads and as a parameter for both server requests.
     */
    public String bookId = "";
    /**
     * Non-cancelable spinner shown while sendComment waits; both of its callbacks dismiss it.
     */
    public MaterialDialog progressDialog;
    public WeakReference<Context> contextRef;


    @Override
    public void onAttach(final Context context) {
        super.onAttach(context);
        contextRef=new WeakReference<Context>(context);    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        user=new Select().from(User_Table.class).executeSingle();
        // The fragment needs an arguments bundle; getString returns null if the bundle has no
        // "bookid".
        bookId=getArguments().getString("bookid");
        // Built once and reused; onAttach runs before onCreate, so contextRef already holds the
        // host context here.
        progressDialog = new MaterialDialog.Builder(contextRef.get())
                .progress(true, 100)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .widgetColor(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor))
                .canceledOnTouchOutside(false)
                .build();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        new mLocale().setLocale(getActivity().getBaseContext());
        View view = inflater.inflate(R.layout.comments_fragment, container, false);
        view.setTag(TAG);

        commentsRecycler=(RecyclerView)view.findViewById(R.id.commentsRecycler);

        ((SimpleItemAnimator) commentsRecycler.getItemAnimator()).setSupportsChangeAnimations(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL,false);
        commentsRecycler.setLayoutManager(mLayoutManager);

        // placeholder item shown until comments are loaded
        comments=new ArrayList<>();
        comments.add(new comment_list_item(0,0,0,0,"","","","","","") );

        // The adapter receives the same list, the stored user and this fragment.
        adapter=new CommentsRecyclerAdapter(new WeakReference<>(getActivity()),bookId,comments,user,this);
        commentsRecycler.setAdapter(adapter);

        // Shows the stored comments at once; with no rows for this book the placeholder stays.
        reloadCommentsFromDb();


        // The title comes from the local Book table; if the book is not stored, the layout's own
        // title text stays.
        Book book=new Select().from(Book.class).where("Bookid = ?",bookId).executeSingle();
        if (book!=null){
            ((AutofitTextView)view.findViewById(R.id.title)).setText(book.title);
        }

        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)contextRef.get()).onBackPressed();
            }
        });

        final EditText commentEditText=(EditText) view.findViewById(R.id.comment_et);

        view.findViewById(R.id.submit_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text shows a fixed toast, a missing user opens the login dialog instead of
                // sending, and otherwise the trimmed text is posted.
                if (commentEditText.getText().toString().isEmpty()){
                    Toast.makeText(contextRef.get(),"متن ارسالی نمیتواند خالی باشد",Toast.LENGTH_LONG).show();
                } else if (user==null){
                    new LoginDialog(contextRef.get()).showSimlpeDialog();
                } else {
                    sendComment(commentEditText.getText().toString().trim());
                }

            }
        });

        // The server fetch runs only with a stored user and an active session; otherwise only the
        // stored rows are shown.
        if (user!=null){
            if (new SessionManager(new WeakReference<Context>(getActivity())).isLoggedIn()) {
                getComments();
            }
        }

        return view;
    }


    public void getComments() {
        // A user may have been stored since onCreate, so the table is read again; if there is
        // still no user, nothing is requested.
        if (user==null){
            user=new Select().from(User_Table.class).executeSingle();
        }
        if (user==null){
            return;
        }

        StringRequest stringRequest = new StringRequest(Request.Method.POST, AppConfig.URL_API + "comment/",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        response = func.fixEncoding(response);
                        try {
                            // Expected reply: {"result":{"report":{...},"comments":{...} or "-"}}.
                            // A missing result or report throws JSONException, and the list is not
                            // reloaded.
                            JSONObject jObj = new JSONObject(response).getJSONObject("result");
                            JSONObject report=jObj.getJSONObject("report");
                            String summary = report.optString("summary");
                            String userStarRate = report.optString("userstarrate");
                            if (summary.equals("ok")) {

                                // "-" means the server sent no comments; the loop is skipped but
                                // the list is still reloaded.
                                if (!jObj.optString("comments").equals("-")){
                                    JSONObject commentsObj=jObj.getJSONObject("comments");
                                    // Comments are keyed by index strings "0", "1" and so on up to
                                    // length()-1; if a key in that range is missing, getJSONObject
                                    // throws and the remaining comments and the reload are
                                    // skipped.
                                    for (int i=0;i<commentsObj.length();i++){
                                        JSONObject comment=commentsObj.getJSONObject(""+i);
                                        // Upsert by commentid: an existing row is overwritten
                                        // field by field, otherwise a new row is inserted. Rows
                                        // are never deleted here, so comments the server no longer
                                        // returns stay in the table.
                                        CommentsTable updateObj = new Select().from(CommentsTable.class).where("commentid = ?",comment.optString("commentid")).executeSingle();
                                        if (updateObj != null) {
                                            updateObj.totalupvote = comment.optInt("totalupvote");
                                            updateObj.totaldownvote = comment.optInt("totaldownvote");
                                            updateObj.userrate = comment.optInt("userrate");
                                            updateObj.active = comment.optInt("active");
                                            updateObj.adddate = comment.optString("adddate");
                                            updateObj.addtime = comment.optString("addtime");
                                            updateObj.memid = comment.optString("memid");
                                            updateObj.text = comment.optString("text");
                                            updateObj.fullname = comment.optString("fullname");
                                            updateObj.commentid = comment.optString("commentid");
                                            // bookid comes from this fragment, not the reply,
                                            // which ties the row to the book it was fetched for.
                                            updateObj.bookid = bookId;
                                            updateObj.save();
                                        } else {
                                            CommentsTable insertObj = new CommentsTable();
                                            insertObj.totalupvote = comment.optInt("totalupvote");
                                            insertObj.totaldownvote = comment.optInt("totaldownvote");
                                            insertObj.userrate = comment.optInt("userrate");
                                            insertObj.active = comment.optInt("active");
                                            insertObj.adddate = comment.optString("adddate");
                                            insertObj.addtime = comment.optString("addtime");
                                            insertObj.memid = comment.optString("memid");
                                            insertObj.text = comment.optString("text");
                                            insertObj.fullname = comment.optString("fullname");
                                            insertObj.commentid = comment.optString("commentid");
                                            insertObj.bookid = bookId;
                                            insertObj.save();
                                        }
                                    }
                                }
                                reloadCommentsFromDb();
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            // Failures are ignored, and the list keeps whatever the database already held.
            @Override
            public void onErrorResponse(VolleyError error) {
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("status", "getcomments");
                if (user!=null){
                    params.put("token",user.token);
                }
                params.put("bookid", bookId);
                return params;
            }

        };

        //set ShouldCache false

        stringRequest.setShouldCache(false);
        // 10-second timeout and no retries, since -1 leaves Volley no attempt after the first one.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(10000, -1, (float) 0.0));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(stringRequest, "req_get_comments");

    }

    public final void reloadCommentsFromDb(){
        List<CommentsTable> allbookcomments = new Select().from(CommentsTable.class).where("bookid = ?",bookId).execute();

        // With no rows the list is left as it was, so the placeholder or earlier data remains;
        // with 3 stored rows the list becomes exactly those 3 items.
        if (allbookcomments.size() > 0) {
            comments.clear();
            for (CommentsTable commment : allbookcomments) {
                comments.add(new comment_list_item(
                        commment.totalupvote,
                        commment.totaldownvote,
                        commment.userrate,
                        commment.active,
                        commment.adddate,
                        commment.addtime,
                        commment.memid,
                        commment.text,
                        commment.fullname,
                        commment.commentid
                ));
            }
        }
        // Runs in both cases; notifyDataSetChanged rebinds every visible row.
        adapter.notifyDataSetChanged();


    }

    public final void sendComment(final String text) {
        progressDialog.show();
        StringRequest updateRequest = new StringRequest(Request.Method.POST, AppConfig.URL_API + "comment/",
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        progressDialog.dismiss();
                        response = func.fixEncoding(response);
                        try {
                            // Reply is {"report":{...}}; summaryinfo is read with getString before
                            // the status is checked, so a reply without it throws and neither
                            // branch runs.
                            JSONObject jObj = new JSONObject(response).getJSONObject("report");
                            String status = jObj.getString("summary");
                            String summaryinfo = jObj.getString("summaryinfo");
                            if (status.equals("ok")) {

                                // Refetching sends the new comment through the same
                                // upsert-and-reload path; the toast shows the server's message.
                                getComments();

                                Toast.makeText(contextRef.get(),jObj.getString("message"),Toast.LENGTH_LONG).show();
                            }else{

                                // Only an invalid token is handled: the session flag is cleared
                                // and the local user row deleted before the re-login hand-off, so
                                // later reads of User_Table find no user. Other failure summaries
                                // show nothing.
                                if (summaryinfo.equals("invalidtoken")){

                                    Toast.makeText(contextRef.get(),"لطفا مجددا وارد برنامه شوید",Toast.LENGTH_LONG).show();

                                    new SessionManager(contextRef).setLogin(false);
                                    user.delete();
                                    ((MainActivity)contextRef.get()).popOutAndLogin();

                                }
                            }

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressDialog.dismiss();
                // A network failure shows a fixed toast, and the typed text stays in the field.
                Toast.makeText(contextRef.get(),"خطا در برقراری ارتباط",Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("status", "addcomment");
                // The click handler calls sendComment only when user is non-null.
                params.put("token", user.token);
                params.put("comment", text);
                params.put("bookid",bookId);
                return params;
            }

        };

        //set ShouldCache false
        updateRequest.setShouldCache(false);
        // 20-second timeout, no retries.
        updateRequest.setRetryPolicy(new DefaultRetryPolicy(20000, -1, (float) 0.0));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(updateRequest, "req_add_comment");

    }

}
