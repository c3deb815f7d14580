/*
 * Asks the API to check a basket change for one book, through a POST with status "checkbasket" and
 * the user's token, and reports the outcome through an AddOrRemoveBasketDelegate. doInBackground
 * only builds and queues the Volley request and returns at once; the response callbacks run later
 * and call exactly one delegate method per response.
 */
package com.galteto.rayanbook.Async;

import android.os.AsyncTask;

import com.activeandroid.query.Select;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.Interfaces.AddOrRemoveBasketDelegate;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AddOrRemoveBasketAsync extends AsyncTask<String, Void, Void> {

    public AddOrRemoveBasketDelegate delegate;
    public User_Table user;
    public int quantity;
    public String bookIds;
    public String price;
    public int isDigital;

    /**
     * The User_Table row is read here, on the calling thread; getParams later reads its token. The
     * sessionManager argument is not stored.
     */
    public AddOrRemoveBasketAsync(SessionManager sessionManager, AddOrRemoveBasketDelegate delegate,int bookQuantity, String bookId, int isDigital,String price){
        this.delegate = delegate;
        this.user = new Select()
                .from(User_Table.class)
                .executeSingle();
        this.bookIds = bookId;
        this.quantity = bookQuantity;
        this.price = price;
        this.isDigital = isDigital;
    }

    @Override
    public Void doInBackground(String... strings) {

        // The response is parsed inside the listener, after the request completes on Volley's
        // queue, not in this background method.
        StringRequest req = new StringRequest(Request.Method.POST, AppConfig.URL_API,
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try{
                            response = func.fixEncoding(response);
                            JSONObject jObj = new JSONObject(response);
                            JSONObject result= jObj.optJSONObject("report");
                            // Expects {"report":{"items":{"0":{...},"1":{...}}}}, an object keyed
                            // by index strings rather than an array.
                            JSONObject items = result.optJSONObject("items");

                            // Any item whose status is not "ok" marks the whole call as failed.
                            // Example: statuses "ok" and "fail" give onError; a missing or empty
                            // items object gives onSuccess.
                            boolean error = false;

                            if(items!=null){
                                if(items.length()>0){
                                    for (int i = 0 ; i < items.length(); i++){

                                        // If an index key is absent, item is null and the next
                                        // line throws, which the catch below reports as a
                                        // connection error.
                                        JSONObject item = items.optJSONObject(""+i);

                                        String status = item.optString("status", "");
                                        if(!status.equals("ok")){
                                            error = true;
                                        }
                                    }
                                }
                            }

                            if(error){
                                if(delegate!=null) delegate.onError();
                            } else {
                                if(delegate!=null) delegate.onSuccess();
                            }
                        } catch (Exception e){
                            e.printStackTrace();
                            if(delegate!=null) delegate.onConnectionError();
                        }
                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        if(delegate!=null) delegate.onConnectionError();
                    }
                }) {

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                Map<String, String> params = new HashMap<>();
                params.put("status", "checkbasket");
                params.put("bookids", bookIds);
                // Integers are turned into strings by concatenating with an empty string.
                params.put("isdigital", ""+isDigital);
                params.put("q", ""+quantity);
                params.put("price", price);
                params.put("token", user.token);
                params.put("directpay", "0");
                params.put("addressid", "0");
                return params;
            }

        };

        // 20-second timeout with one retry.
        req.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(req, "req_check_single_basket");

        return null;
    }
}
