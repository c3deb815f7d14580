/*
 * Shows a support chat: past messages come from the local SupportTable, new ones go to the support
 * URL as a GET request, and each one the server accepts is saved locally and shown. loadMessages
 * rebuilds the shared supportItems list from the database and refreshes the RecyclerView. It runs
 * on create, after each accepted send, and when a MY_CUSTOM_INTENT broadcast arrives while the
 * activity is resumed. The broadcast receiver is registered in onResume and removed in onPause, so
 * updates arrive only while the screen is in the foreground.
 */
package com.galteto.rayanbook.Activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.DBOs.SupportTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.Services.MyFireBaseMessagingService;
import com.galteto.rayanbook.TOs.SupportListItem;
import com.galteto.rayanbook.adapter.SupportRecyclerAdapter;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SupportActivity extends AppCompatActivity {

    public SessionManager sessionManager;
    public User_Table user;
    public EditText commentEditText;
    public ImageView sendButton;

    public ProgressBar progressBar;
    public RecyclerView recyclerView;
    public SupportRecyclerAdapter adapter;
    public List<SupportListItem> supportItems;
    public LinearLayout noMessageLayout;

    /**
     * Created on the main thread and passed to registerReceiver, so onReceive runs on the main
     * thread and may touch views directly.
     */
    public final Handler handler = new Handler();
    /**
     * Records whether intentReceiver is registered, so onPause unregisters it at most once per
     * onResume.
     */
    public boolean receiverRegistered =false;
    /**
     * True only between onResume and onPause; the receiver and the error callback check it before
     * touching the UI.
     */
    public boolean activityResumed = false;

    /**
     * Reloads the message list when a MY_CUSTOM_INTENT broadcast arrives, but only while the
     * activity is resumed; any exception is logged and dropped.
     */
    public final BroadcastReceiver intentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            try {
                if(intent.getAction()!=null){
                    if(intent.getAction().equals(MyFireBaseMessagingService.MY_CUSTOM_INTENT)){
                        if(activityResumed) loadMessages();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public void attachBaseContext(Context newBase) {
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_support);

        sessionManager = new SessionManager(new WeakReference<Context>(this));
        // First stored User_Table row, or null when none exists; sendSupportMessage then sends an
        // empty username.
        user = new Select().from(User_Table.class).executeSingle();

        RelativeLayout toolbarLayout = findViewById(R.id.toolbar_layout);
        commentEditText = findViewById(R.id.comment_et);
        sendButton = findViewById(R.id.comment_send_btn);
        progressBar = findViewById(R.id.comment_progress);
        RelativeLayout commentRelLayout = findViewById(R.id.new_comment_layout);
        noMessageLayout = findViewById(R.id.no_message_layout);

        supportItems = new ArrayList<>();

        Collections.reverse(supportItems);

        if(supportItems.size()<1){
            noMessageLayout.setVisibility(View.VISIBLE);
        } else {
            noMessageLayout.setVisibility(View.GONE);
        }

        adapter = new SupportRecyclerAdapter(supportItems);
        recyclerView = findViewById(R.id.support_recycler);
        // The third argument turns on reverse layout, so adapter position 0 is drawn at the bottom
        // of the list.
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this,LinearLayoutManager.VERTICAL,true);
        recyclerView.setLayoutManager(linearLayoutManager);
        recyclerView.setAdapter(adapter);

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(commentEditText.getText().toString().equals("")){
                    Toast.makeText(SupportActivity.this, "متن پیام نمیتواند خالی باشد", Toast.LENGTH_SHORT).show();
                } else {
                    sendSupportMessage();
                }
            }
        });

        // Sends the message on any editor action, with the same empty-text check as the send
        // button; returning true consumes the action.
        commentEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                if(commentEditText.getText().toString().equals("")){
                    Toast.makeText(SupportActivity.this, "متن پیام نمیتواند خالی باشد", Toast.LENGTH_SHORT).show();
                } else {
                    sendSupportMessage();
                }
                return true;
            }
        });

        //noinspection ConstantConditions
        findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });

        // Fills the list from the database, replacing the empty list the adapter was built with.
        loadMessages();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistering an unregistered receiver throws, hence the flag check.
        if(receiverRegistered){
            unregisterReceiver(intentReceiver);
            receiverRegistered = false;
        }
        activityResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(MyFireBaseMessagingService.MY_CUSTOM_INTENT);
        intentFilter.setPriority(999);
        // Priority 999 places this receiver early among receivers of the same ordered broadcast.
        this.registerReceiver(intentReceiver, intentFilter, null, handler);
        receiverRegistered = true;
        activityResumed =true;
    }

    /**
     * Clears and refills supportItems in place, because the adapter holds this same list object.
     * Example: rows A, B, C returned by the query become C, B, A after the reverse; with reverse
     * layout, position 0 (C) sits at the bottom, so A shows at the top and C at the bottom, and
     * scrolling to 0 brings C into view.
     */
    public final void loadMessages(){
        supportItems.clear();
        List<SupportTable> tables =  new Select().from(SupportTable.class).execute();
        for (SupportTable st : tables){
            SupportListItem item = new SupportListItem();
            item.type = st.type;
            item.text = st.text;
            supportItems.add(item);
        }
        Collections.reverse(supportItems);

        adapter.notifyDataSetChanged();
        // Position 0 is the bottom item under reverse layout, so this shows the last row loaded.
        recyclerView.scrollToPosition(0);

        if(supportItems.size()<1){
            noMessageLayout.setVisibility(View.VISIBLE);
        } else {
            noMessageLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the progress bar and hides the keyboard, then queues the request; the stored history
     * changes only on a successful response.
     */
    public final void sendSupportMessage(){
        progressBar.setVisibility(View.VISIBLE);
        func.hideKeyboard(this);
        // The text as sent; the field may be edited before the reply arrives.
        final String message = commentEditText.getText().toString().trim();

        String url = "";

        try {
            String username = "";
            if(user!=null)  username = user.email;
            // Model name and SDK level joined by a pipe, for example "Pixel|33", which URL-encodes
            // to "Pixel%7C33".
            String device_info = Build.MODEL + "|" + android.os.Build.VERSION.SDK_INT;
            // All data travels in the query string; device_info and message are URL-encoded as
            // UTF-8, while fcm_id and username are appended as they are.
            url = com.galteto.rayanbook.app.AppConfig.URL_SUPPORT+"?fcm_id="+sessionManager.getFcmId()+"&username="+username+"&device_info="+ URLEncoder.encode(device_info, "utf-8")+"&message="+URLEncoder.encode(message, "utf-8");
        } catch (Exception e){
            e.printStackTrace();
        }

        StringRequest req = new StringRequest(Request.Method.GET, url,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        // The message is stored even when the reply arrives after onPause, so it
                        // stays in the history.
                        progressBar.setVisibility(View.GONE);
                        SupportTable table = new SupportTable();
                        table.text = message;
                        table.type = 1;
                        table.save();
                        loadMessages();
                        // A new draft typed meanwhile is kept.
                        if(commentEditText.getText().toString().trim().equals(message)) commentEditText.setText("");
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // After onPause the failure is ignored, which leaves the progress bar as
                        // it was.
                        if(activityResumed) {
                            progressBar.setVisibility(View.GONE);
                            Toast.makeText(SupportActivity.this, "failed", Toast.LENGTH_SHORT).show();
                        }
                    }
                }) {

            // Returns no body parameters; this is a GET request and all data is already in the
            // URL.
            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                return params;
            }

        };

        // Ten-second timeout per attempt; the retry count is set to -1 rather than a positive
        // number.
        req.setRetryPolicy(new DefaultRetryPolicy(
                10000,
                -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The "support" tag groups this request in the app's shared Volley queue.
        AppController.getInstance().addToRequestQueue(req, "support");
    }
}
