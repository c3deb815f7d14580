/*
 * Fetches the logged-in user's profile from the server when the service is created, mirrors it
 * into the local ActiveAndroid tables, then reports the outcome by broadcast and stops itself.
 * onCreate checks the session, the stored user and connectivity, then calls syncProfile, which
 * posts a Volley request. The reply goes to SyncTask, which parses it off the main thread,
 * rewrites addresses and transactions, updates or inserts books, and deletes books the server no
 * longer lists. The user field is shared by onCreate, the request parameters and the task, and
 * results go out on CUSTOM_INTENT with an "isSynced" flag.
 */
package com.galteto.rayanbook.helper;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.IBinder;
import android.util.Log;

import androidx.annotation.Nullable;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.DBOs.AdressesTable;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.DBOs.TransactionsTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SyncService extends Service {


    /**
     * Action string for every result broadcast sent here, so receivers must filter on this exact
     * value.
     */
    public static String CUSTOM_INTENT = "com.galteto.rayanbook.helper.sync";
    //#################################################### initialization
    public SessionManager session;
    /**
     * Loaded in onCreate and reused by the request parameters and by SyncTask, which edits, saves
     * or deletes this same row.
     */
    public User_Table user;
//############################################################################################################ onCreate
    @Override
    public void onCreate() {
        super.onCreate();



        session = new SessionManager(new WeakReference<Context>(this));
        // When the session is not logged in, user stays null and the check below stops the
        // service.
        if (session.isLoggedIn()) {
            user = new Select().from(User_Table.class).executeSingle();
        }

        // Covers both a logged-out session and a logged-in session with no stored row; no
        // broadcast is sent on this path, and the return is needed because stopSelf does not end
        // onCreate.
        if (user == null) {
            session.setLogin(false);
            stopSelf();
            return;
        }

        ConnectivityManager cm =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when no network is active, hence the null check before
        // isConnectedOrConnecting.
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (isConnected) {
            syncProfile();
        } else {
            // Offline: report a failed sync at once and stop without contacting the server.
            Intent intent = new Intent();
            intent.setAction(CUSTOM_INTENT);
            intent.putExtra("isSynced", false);
            sendBroadcast(intent);
            stopSelf();
        }
    }
    //############################################################################################################ sync profile
    public final void syncProfile() {

        Log.e("rayan", "sync ----------------------- syncProfile");


        String tag_string_req = "req_profiledetail";

        // Volley delivers the reply on the main thread, so the listener only hands the text to
        // SyncTask, keeping JSON parsing and database writes off the UI thread.
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // A fresh task per reply, since an AsyncTask instance can be executed only once.
                new SyncTask().execute(response);

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {

                // Network or HTTP errors end the sync as failed, with no local tables changed.
                Intent intent = new Intent();
                intent.setAction(CUSTOM_INTENT);
                intent.putExtra("isSynced", false);
                sendBroadcast(intent);

                SyncService.this.stopSelf();
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Posting parameters to the profile detail request
                HashMap<String, String> params = new HashMap<String, String>();

                if (user == null) {
                    user = new Select().from(User_Table.class).executeSingle();
                }
                    // The body is two form fields: status=profiledetail and the stored token.
                    params.put("status", "profiledetail");
                    params.put("token", user.token);

                return params;
            }

        };

        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);

    }
    //******************************************************************** SyncTask
    public class SyncTask extends AsyncTask<String, Void, Void> {
        // Cleared when the reply cannot be read.
        public boolean synced = true;
        public SyncTask() { }
        /**
         * params[0] is the raw reply text. Addresses and transactions are deleted before parsing,
         * so if parsing fails those tables are left empty.
         */
        @Override
        public Void doInBackground(String... params) {

            new Delete().from(AdressesTable.class).execute();
            new Delete().from(TransactionsTable.class).execute();

            List<String> bookids = new ArrayList<>();

            try {
                // Parsed after fixEncoding, which re-reads the text as UTF-8 before JSON parsing.
                String str = fixEncoding(params[0]);
                JSONObject reader = new JSONObject(str);

                Log.e("rayan", str);


                // An expired token comes back as the plain string "invalidtoken"; the user is
                // logged out and their row deleted, books are kept, and synced stays true.
                if (reader.optString("UserReport").equals("invalidtoken")) {
                    session.setLogin(false);
                    user.delete();
                    return null;
                } else {

                    // Throws JSONException if UserReport is missing or not an object, which skips
                    // the rest and clears synced below.
                    JSONObject allRoot =reader.getJSONObject("UserReport");

                    JSONObject rootProfile = allRoot.getJSONObject("profile");
                    user.firstname = rootProfile.optString("fname");
                    user.lastname = rootProfile.optString("lname");
                    user.email = rootProfile.optString("email","");
                    user.credit = rootProfile.optString("creditbalance");
                    user.save();

                    // "-" marks an empty section; otherwise entries are keyed "0", "1", ... so
                    // three entries are read as keys "0" to "2", and a gap in the keys throws
                    // JSONException.
                    if (!allRoot.optString("transactions").equals("-")) {
                        JSONObject rootTransactions = allRoot.getJSONObject("transactions");

                        for (int i = 0; i < rootTransactions.length(); i++) {
                            JSONObject objTransaction = rootTransactions.getJSONObject("" + i);
                            TransactionsTable transactionsTable = new TransactionsTable();
                            transactionsTable.date = objTransaction.optString("date");
                            transactionsTable.time = objTransaction.optString("time");
                            transactionsTable.peigiri = objTransaction.optString("peigiri");
                            transactionsTable.price = objTransaction.optString("price");
                            transactionsTable.gift = objTransaction.optString("gift");
                            transactionsTable.save();
                        }
                    }
                    if (!allRoot.optString("addresses").equals("-")) {
                        JSONObject rootAddress = allRoot.getJSONObject("addresses");
                        for (int i = 0; i < rootAddress.length(); i++) {
                            JSONObject objAddress = rootAddress.getJSONObject("" + i);
                            AdressesTable adressesTable = new AdressesTable();
                            adressesTable.id = objAddress.optString("id");
                            adressesTable.province = objAddress.optString("province");
                            adressesTable.city = objAddress.optString("city");
                            adressesTable.address = objAddress.optString("address");
                            adressesTable.pocode = objAddress.optString("pocode");
                            adressesTable.tel = objAddress.optString("tel");
                            adressesTable.descript = objAddress.optString("descript");
                            adressesTable.save();

                        }
                    }
                    if (!allRoot.optString("digitalbooks").equals("-")) {

                        JSONObject rootDigitalBooks = allRoot.getJSONObject("digitalbooks");


                        for (int i = 0; i < rootDigitalBooks.length(); i++) {
                            JSONObject objDigitalBooks = rootDigitalBooks.getJSONObject("" + i);

                            // Every listed id is recorded before the insert-or-update so the
                            // pruning step can tell which stored books the server still lists.
                            MyBooks res = new Select().from(MyBooks.class).where("Bookid = ?",objDigitalBooks.optString("bookid")).executeSingle();
                            bookids.add(objDigitalBooks.optString("bookid"));
                            if(res==null) {// book not stored yet: create it
                                MyBooks book = new MyBooks();
                                book.Bookid = objDigitalBooks.optString("bookid");
                                book.author = objDigitalBooks.optString("author");
                                // Pipes in the cover path become slashes and a size query is
                                // appended, e.g. "a|b.jpg" becomes "a/b.jpg&w=220&croph=305".
                                book.coverUrl = objDigitalBooks.optString("cover").replace("|","/") + "&w=220&croph=305";
                                book.digitalBookid = objDigitalBooks.optString("digitalbookid");
                                book.title = objDigitalBooks.optString("title");
                                // New books start with no download link, zero progress and
                                // pageCount -1; the update branch below leaves these local fields
                                // untouched.
                                book.downloadlink = "";
                                book.lang = objDigitalBooks.optString("lang","");
                                book.readingProgress = 0;
                                book.pageCount = -1;
								book.favoritePages = "";
                                book.save();
                            }else{
                                // Only server-provided fields are refreshed, preserving the stored
                                // download link, reading progress, page count and favorite pages.
                                res.digitalBookid = objDigitalBooks.optString("digitalbookid");
                                res.author = objDigitalBooks.optString("author");
                                res.coverUrl = objDigitalBooks.optString("cover").replace("|","/") + "&w=220&croph=305";
                                res.title = objDigitalBooks.optString("title");
                                res.lang = objDigitalBooks.optString("lang","");
                                res.save();
                            }

                        }

                    }else{
                        // "-" means the user owns no digital books, so all are deleted and pruning
                        // is skipped; synced stays true.
                        new Delete().from(MyBooks.class).execute();
                        return null;
                    }
                }
                // Remove stored books that are no longer in the server's list
                try {

                    List<MyBooks> allBooks = new Select().from(MyBooks.class).execute();
                    // Pruning runs only when counts differ; e.g. the server lists 2 ids and 3
                    // books are stored, so the one stored Bookid absent from the list is deleted.
                    if (bookids.size()!=allBooks.size()) {
                        boolean existsOnServer;
                        List<String> list = new ArrayList<>();
                        // Each stored book is compared against every listed id; any match marks it
                        // as still on the server.
                        for (MyBooks item : allBooks) {
                            existsOnServer = false;
                            for (String itemCode : bookids) {
                                if (item.Bookid.equals(itemCode)) {
                                    existsOnServer = true;
                                }
                            }
                            if (existsOnServer == false) {
                                list.add(item.Bookid);
                            }
                        }
                        if (list.size() > 0) {
                            for (String item : list) {
                                try {
                                    // Each delete is tried on its own so one failure does not stop
                                    // the remaining deletions.
                                    new Delete().from(MyBooks.class).where("Bookid = ?", item).execute();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (JSONException e) {
                e.printStackTrace();
                synced = false;
            }
            return null;
        }
        @Override
        public void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Sent after every completed background pass. The invalid-token path counts as synced,
            // so the profile refreshes and finds the user logged out; a reply that cannot be read
            // does not.
            Intent intent = new Intent();
            intent.setAction(CUSTOM_INTENT);
            intent.putExtra("isSynced", synced);
            sendBroadcast(intent);
            // The syncing flag is cleared only here, after the task finishes, not on the offline
            // or request-error paths.
            session.setIsSyncing(false);

            SyncService.this.stopSelf();
        }
    }
    /**
     * Encodes each character as one ISO-8859-1 byte and decodes those bytes as UTF-8, turning text
     * decoded as Latin-1 back into its UTF-8 characters; characters outside Latin-1 become '?'
     * bytes, and null is returned if either charset is unsupported.
     */
    public static String fixEncoding(String response) {
        try {
            byte[] bytes = response.toString().getBytes("ISO-8859-1");
            response = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return response;
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.e("rayan", "sync ----------------------- onDestroy");
    }
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        // Returns null, so the service cannot be bound and runs only when started.
        return null;
    }

}
