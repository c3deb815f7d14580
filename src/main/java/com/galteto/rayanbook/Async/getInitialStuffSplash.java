/*
 * Fetches startup data from three API files: an ebook on/off flag, a suggestions list, and
 * categories with publishers and teachers. doInBackground queues all three Volley requests and
 * returns immediately, and each response is handled on its own. The flag and suggestions go to
 * SessionManager; the category file replaces four local tables. The InitialStuffGrabFinished
 * listener is told only when the category request finishes, whether it succeeds, fails to parse,
 * or fails on the network, so its callback can run before the other two responses arrive.
 */
package com.galteto.rayanbook.Async;

import android.os.AsyncTask;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.query.Delete;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.DBOs.MainCatTable;
import com.galteto.rayanbook.DBOs.PublishersTable;
import com.galteto.rayanbook.DBOs.SubCatTable;
import com.galteto.rayanbook.DBOs.TeachersTable;
import com.galteto.rayanbook.Interfaces.InitialStuffGrabFinished;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;

import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SessionManager is kept for the response callbacks, which run after doInBackground has
 * returned.
 */
public class getInitialStuffSplash  extends AsyncTask<String, Void, Void> {

    public SessionManager sessionManager;
    public InitialStuffGrabFinished grabFinishedListener;

    public getInitialStuffSplash(SessionManager sessionManager,InitialStuffGrabFinished listener){
        this.sessionManager = sessionManager;
        this.grabFinishedListener = listener;
    }

    @Override
    public Void doInBackground(String... strings) {

        // ebook version
        StringRequest getEbookVersion = new StringRequest(Request.Method.GET,
                AppConfig.URL_API+"versions/3.0.4.txt?x="+new Random().nextInt(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("AppLog","getEbookVersion Response = "+response);
                        // Only the exact bodies "0" and "1" change the setting; any other body, or
                        // a network error, leaves the stored value as it was.
                        if(response.equals("0")) sessionManager.setEbookEnabled(false);
                        else if(response.equals("1")) sessionManager.setEbookEnabled(true);
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        getEbookVersion.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(getEbookVersion, "req_get_ebook_enabled");

        // get suggestions list
        StringRequest getSugList = new StringRequest(Request.Method.GET,
                AppConfig.URL_API+"suggestions/suggestions.txt?x="+new Random().nextInt(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        Log.e("AppLog","get suggestions Response = "+ func.fixEncoding(response));
                        // The whole body, after fixEncoding, is stored as a single string with no
                        // parsing.
                        sessionManager.setSuggestionsList(func.fixEncoding(response));
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                    }
                });
        getSugList.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(getSugList, "req_get_suggestions");

        // get categories, publishers and teachers
        AppController.getInstance().getRequestQueue().getCache().invalidate("req_getcat", true);
        StringRequest getCat = new StringRequest(Request.Method.GET,
                AppConfig.URL_API+"cat.json?x="+ new Random().nextInt(),
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        response= func.fixEncoding(response);
                        Log.e("AppLog","get cats response : "+response);

                        // All four tables are cleared before parsing, in one transaction that is
                        // kept only if the whole response parses; otherwise the old rows stay.
                        ActiveAndroid.getDatabase().beginTransaction();
                        new Delete().from(MainCatTable.class).execute();
                        new Delete().from(SubCatTable.class).execute();
                        new Delete().from(PublishersTable.class).execute();
                        new Delete().from(TeachersTable.class).execute();
                        JSONObject jObj;
                        try {
                            jObj = new JSONObject(response);

                            JSONObject result = jObj.getJSONObject("result");
                            // getJSONObject throws JSONException when a key is missing, so a
                            // response without any one of the four sections stores nothing.
                            JSONObject mainCats = result.getJSONObject("maincat");
                            JSONObject subCats = result.getJSONObject("category");
                            JSONObject publishers = result.getJSONObject("publishers");
                            JSONObject teachers = result.getJSONObject("teachers");

                            // Each section is an object keyed "0" up to length minus 1. A gap,
                            // such as keys "0" and "2" with no "1", throws at the missing key and
                            // rolls back the whole transaction.
                            for(int i =0; i<mainCats.length();i++){
                                JSONObject cat = mainCats.getJSONObject(i+"");
                                MainCatTable mainCatTable = new MainCatTable();
                                mainCatTable.mid = cat.getString("id");
                                mainCatTable.title = cat.getString("title");
                                // A missing totalbooks is stored as 0, while a missing id or title
                                // aborts the parse.
                                mainCatTable.totalbooks = cat.optInt("totalbooks",0);
                                mainCatTable.save();
                            }

                            for(int i =0; i<subCats.length();i++){
                                JSONObject cat = subCats.getJSONObject(i+"");
                                SubCatTable subCatTable = new SubCatTable();
                                // Each subcategory keeps its parent's id as a string, matching
                                // MainCatTable.mid.
                                subCatTable.maincatid = cat.getString("maincatid");
                                subCatTable.mid = cat.getString("id");
                                subCatTable.title = cat.getString("title");
                                subCatTable.totalbooks = cat.optInt("totalbooks",0);
                                subCatTable.save();
                            }

                            for (int i = 0; i< publishers.length(); i++){
                                JSONObject item = publishers.getJSONObject(i+"");
                                PublishersTable table = new PublishersTable();
                                table.mid = item.getString("id");
                                table.title = item.getString("title");
                                table.totalbooks = item.optInt("totalbooks",0);
                                table.save();
                            }

                            for (int i = 0; i< teachers.length(); i++){
                                JSONObject item = teachers.getJSONObject(i+"");
                                TeachersTable table = new TeachersTable();
                                table.mid = item.getString("id");
                                table.title = item.getString("title");
                                table.totalbooks = item.optInt("totalbooks",0);
                                table.save();
                            }

                            ActiveAndroid.getDatabase().setTransactionSuccessful();
                            ActiveAndroid.getDatabase().endTransaction();
                            // The listener is called after the transaction ends, so listeners that
                            // query these tables see the committed rows.
                            if(grabFinishedListener != null)grabFinishedListener.onPostExecute();

                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Ending without setTransactionSuccessful rolls back the four deletes,
                            // so the tables keep their earlier rows.
                            ActiveAndroid.getDatabase().endTransaction();
                            if(grabFinishedListener != null)grabFinishedListener.onPostExecute();
                        }
                    }
                },
                new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A network failure also counts as finished, so the caller is not left
                        // waiting; the tables are not touched.
                        if(grabFinishedListener != null)grabFinishedListener.onPostExecute();
                    }
                });
        getCat.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(getCat, "req_getcat");

        return null;
    }

}
