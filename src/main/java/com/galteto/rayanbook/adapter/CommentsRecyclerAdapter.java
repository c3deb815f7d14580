/*
 * Shows a book's comments in a RecyclerView and lets a logged-in user vote on them. Each bound row
 * loads the author's avatar by member id. A row whose active flag is 0 is greyed out with an
 * awaiting-confirmation label. Any other row gets a date string from
 * func.getDateDifferenceForDisplay, and its vote controls are colored from the user's own rate. A
 * vote tap either opens a login dialog or calls submitRating, which shows the shared progress
 * dialog, posts the vote and, on success, asks the owning fragment to reload its comments. The
 * dialog, session and every color lookup go through one weak context reference, which must still
 * hold a context when the adapter is built and when rows are bound.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.comment_list_item;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.fragments.CommentsFragment;
import com.galteto.rayanbook.helper.LoginDialog;
import com.galteto.rayanbook.helper.PicassoCircleTransformation;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class CommentsRecyclerAdapter extends RecyclerView.Adapter {

    /**
     * Logged-in user, or null. While null, every vote tap opens the login dialog instead of
     * posting, and its token is sent with each vote.
     */
    public User_Table user;
    /**
     * Rows shown by the adapter, read by index on every bind and in the vote listeners. This is
     * the caller's list itself, so the caller's changes appear once it notifies the adapter.
     */
    public List<comment_list_item> comments;
    /**
     * One dialog shared by every vote request. It is built in the constructor and dismissed by
     * both the success and error listeners.
     */
    public MaterialDialog progressDialog;
    public WeakReference<Context> contextRef;
    public SessionManager session;
    /**
     * Its getComments is called after a vote succeeds, so the list reloads with the new counts.
     */
    public CommentsFragment fragment;
    /**
     * Sent as the bookid parameter of every vote request.
     */
    public String bookId;
    /////////////////////////////////////////////////////

    public static class defaultViewHolder extends RecyclerView.ViewHolder {
        public TextView text,name,date;
        public TextView uptxt,downtxt,totalvotetxt;
        public ImageView avatar,upicon,downicon,moval;
        public CardView card;

        public defaultViewHolder(View v) {
            super(v);
            moval = v.findViewById(R.id.ovalViewAvatar);
            card = v.findViewById(R.id.comment_card);
            text = v.findViewById(R.id.comment_text);
            name = v.findViewById(R.id.comment_name);
            date = v.findViewById(R.id.comment_date);
            uptxt = v.findViewById(R.id.comment_up);
            downtxt = v.findViewById(R.id.comment_down);
            totalvotetxt = v.findViewById(R.id.comment_totalvote);
            avatar = v.findViewById(R.id.comment_avatar);
            upicon = v.findViewById(R.id.comment_upicon);
            downicon = v.findViewById(R.id.comment_downicon);
        }//ENDCONSTRUCT
    }//DEFAULT VIEW HOLDER
    /////////////////////////////////////////////////////
    public CommentsRecyclerAdapter(WeakReference<Context> contextref, String id, List<comment_list_item> mycomments, User_Table user, CommentsFragment frg) {
        comments = mycomments;
        contextRef = contextref;
        this.user = user;
        bookId = id;
        fragment = frg;
        // Indeterminate, non-cancelable dialog that stays up until a response or error arrives.
        // contextRef.get() must be non-null here or the builder gets no context.
        progressDialog  = new MaterialDialog.Builder(contextRef.get())
                .progress(true, 100)
                .progressIndeterminateStyle(true)
                .cancelable(false)
                .widgetColor(ContextCompat.getColor(contextRef.get(),R.color.zoombgcolor))
                .canceledOnTouchOutside(false)
                .build();
        // Built from the same weak reference; its isLoggedIn is checked on each vote tap, and
        // setLogin(false) runs when the server reports an invalid token.
        session = new SessionManager(contextRef);
    }//ENDCONSTRUCT
    @Override
    public int getItemCount() {
        return comments.size();
    }
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The cast holds because onCreateViewHolder only ever returns defaultViewHolder.
        defaultViewHolder commentHolder = (defaultViewHolder) holder;

        Picasso.get()
                .load(AppConfig.URL_AVATAR + comments.get(position).memid)
                .placeholder(R.drawable.avatar_place_holder)
                .transform(new PicassoCircleTransformation())
                .into(commentHolder.avatar);
        // Active 0 marks a comment not yet confirmed. Its avatar oval and card turn grey_300 and
        // the date slot shows the awaiting-confirmation string instead of a time.
        if (comments.get(position).active == 0) {
            GradientDrawable drawable = (GradientDrawable) commentHolder.moval.getBackground();
            drawable.setColor(ContextCompat.getColor(contextRef.get(),R.color.grey_300));
            commentHolder.date.setText(R.string.awaiting_confirmation);
            commentHolder.card.setCardBackgroundColor(ContextCompat.getColor(contextRef.get(),R.color.grey_300));
        }
        else {
            // The oval is a GradientDrawable, so the cast here depends on the layout's background
            // for ovalViewAvatar.
            GradientDrawable drawable = (GradientDrawable) commentHolder.moval.getBackground();
            drawable.setColor(ContextCompat.getColor(contextRef.get(),R.color.white));
            //DATE
            SimpleDateFormat sdf = new SimpleDateFormat("MM/dd/yyyy HH:mm:ss");
            // The date and time fields are joined with a space so they match the MM/dd/yyyy
            // HH:mm:ss pattern above.
            try {
                String datestr = func.getDateDifferenceForDisplay(
                        sdf.parse(comments.get(position).date + " " + comments.get(position).time));
                // The date string and the white card background are set only when parsing
                // succeeds.
                commentHolder.date.setText(func.FarsiNum(datestr));
                commentHolder.card.setCardBackgroundColor(ContextCompat.getColor(contextRef.get(),R.color.white));
            } catch (ParseException e1) {
                // On a parse failure the stack trace is printed, and binding continues with the
                // text, name and vote fields below.
                e1.printStackTrace();
            }
        }
        //TEXT
        commentHolder.text.setText(func.FarsiNum(comments.get(position).text));
        //NAME
        commentHolder.name.setText(comments.get(position).name);
        //Rates
        commentHolder.uptxt.setText("+" + func.FarsiNum("" + comments.get(position).upvote));
        // Each count is shown with its sign and Farsi digits; for example, upvote 5 and downvote 2
        // give "+" and "-" before the converted digits.
        commentHolder.downtxt.setText("-" + func.FarsiNum("" + comments.get(position).downvote));
        //Rate Icons
        if (comments.get(position).userrate == 1) {
            // Rate 1 means the user voted up, so the up text and icon take the up color; any other
            // rate shows them as inactive.
            commentHolder.uptxt.setTextColor(ContextCompat.getColor(contextRef.get(),R.color.up));
            commentHolder.upicon.setColorFilter(ContextCompat.getColor(contextRef.get(),R.color.up));
        }
        else {
            commentHolder.uptxt.setTextColor(ContextCompat.getColor(contextRef.get(),R.color.up_inactive));
            commentHolder.upicon.setColorFilter(ContextCompat.getColor(contextRef.get(),R.color.up_inactive));
        }
        // Rate -1 means the user voted down; the same rule as the up control applies with the down
        // colors.
        if (comments.get(position).userrate == -1) {
            commentHolder.downtxt.setTextColor(ContextCompat.getColor(contextRef.get(),R.color.down));
            commentHolder.downicon.setColorFilter(ContextCompat.getColor(contextRef.get(),R.color.down));
        }
        else {
            commentHolder.downtxt.setTextColor(ContextCompat.getColor(contextRef.get(),R.color.down_inactive));
            commentHolder.downicon.setColorFilter(ContextCompat.getColor(contextRef.get(),R.color.down_inactive));
        }
        // Rate 0 sets both controls to their inactive colors, giving the same result the two
        // branches above already produce for 0.
        if (comments.get(position).userrate == 0) {
            commentHolder.downtxt.setTextColor(ContextCompat.getColor(contextRef.get(),R.color.down_inactive));
            commentHolder.downicon.setColorFilter(ContextCompat.getColor(contextRef.get(),R.color.down_inactive));
            commentHolder.uptxt.setTextColor(ContextCompat.getColor(contextRef.get(),R.color.up_inactive));
            commentHolder.upicon.setColorFilter(ContextCompat.getColor(contextRef.get(),R.color.up_inactive));
        }
        //RATE THIS COMMENT
        View.OnClickListener upVoteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A vote is posted only when both a user row exists and the session reports logged
                // in; otherwise the login dialog is shown.
                if(user == null || !session.isLoggedIn()){
                    //go log in
                    new LoginDialog(contextRef.get()).showSimlpeDialog();
                }
                else
                    submitRating("up", comments.get(position).commentid);
            }
        };
        // Same check as the up listener, but sends "down" as the rate.
        View.OnClickListener downVoteListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(user == null || !session.isLoggedIn()) {
                    //go log in
                    new LoginDialog(contextRef.get()).showSimlpeDialog();
                }
                else
                    submitRating("down", comments.get(position).commentid);
            }
        };
        // Icon and count text share a listener, so tapping either one votes.
        commentHolder.upicon.setOnClickListener(upVoteListener);
        commentHolder.uptxt.setOnClickListener(upVoteListener);
        commentHolder.downicon.setOnClickListener(downVoteListener);
        commentHolder.downtxt.setOnClickListener(downVoteListener);

        // The net score is up minus down and is shown without Farsi digit conversion; for example,
        // 5 up and 2 down shows 3.
        commentHolder.totalvotetxt.setText(""+(comments.get(position).upvote-comments.get(position).downvote));
    }//ENDONBIND
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same comment_list_item layout, so the type split has no
        // visible effect.
        if (viewType == 0) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_list_item, parent, false);
            return new defaultViewHolder(v);
        }
        else {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.comment_list_item, parent, false);
            return new defaultViewHolder(v);
        }
    }
    @Override
    public int getItemViewType(int position) {
        // Position 0 gets type 0 and every other row gets type 1.
        if(position == 0)
            return 0;
        else
            return 1;
    }
    /**
     * Posts one vote ("up" or "down") for a comment and handles the server report. Three outcomes
     * are possible: summary "ok" shows the message and reloads comments; summaryinfo
     * "invalidtoken" logs the user out and hands control to MainActivity; anything else shows the
     * message briefly. The dialog is shown before the request is queued.
     */
    public final void submitRating(final String rate, final String commentid) {
        // Tag used to cancel the request
        String tag_string_req = "req_commentrate";
        progressDialog.show();
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_API + "comment/", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // The raw body goes through func.fixEncoding before it is parsed as JSON.
                response = func.fixEncoding(response);
                progressDialog.dismiss();
                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject report = jObj.optJSONObject("report");
                    String summary = report.optString("summary");
                    String summaryInfo = report.optString("summaryinfo");
                    String message = report.optString("message");
                    if(summary.equals("ok")){
                        Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
                        fragment.getComments();
                    }
                    else if(summaryInfo.equals("invalidtoken")){
                        // An invalid token clears the session flag and deletes the stored user
                        // row, so the next vote tap asks for a login.
                        session.setLogin(false);
                        if(user!=null)user.delete();
                        Toast.makeText(contextRef.get(), "لطفا مجددا وارد برنامه شوید", Toast.LENGTH_LONG).show();
                        // The context is cast to MainActivity, so this branch needs the adapter to
                        // have been built with that activity.
                        if(contextRef!=null) {
                            ((MainActivity) contextRef.get()).popOutAndLogin();
                        }
                    }
                    else
                        Toast.makeText(contextRef.get(), message, Toast.LENGTH_SHORT).show();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors only close the dialog and show no message.
                progressDialog.dismiss();
            }
        }) {

            // Body fields of the POST. The token is read from user, which the vote listeners
            // ensure is non-null before calling submitRating.
            @Override
            public Map<String, String> getParams() {
                // Posting parameters to comment url
                Map<String, String> params = new HashMap<String, String>();
                params.put("status", "commentrate");
                params.put("token", user.token);
                params.put("commentid", commentid);
                params.put("userrate", rate);
                params.put("bookid", bookId);
                return params;
            }
        };
        // Responses are never cached. The policy sets a 20 second timeout, and its negative retry
        // count means a timeout goes to the error listener without being retried.
        strReq.setShouldCache(false);
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, -1, 0));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

}//END CLASS
