/*
 * Shows addresses as RecyclerView rows and deletes addresses on the server. The list, the context
 * reference, the session and the User_Table row loaded at construction are shared by binding and
 * by removeAddress. removeAddress posts a "removeaddress" request with the user's token. On "ok"
 * it starts SyncService, deletes the matching local AdressesTable row and drops the item from the
 * list. On "invalidtoken" it logs the user out and asks MainActivity to return to login.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.AdressesTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.AdressListItem;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.utils.func;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdressRecyclerAdapter extends RecyclerView.Adapter<AdressRecyclerAdapter.ViewHolder> {

    /**
     * The list is held by reference, not copied; removeAddress removes items from this same list,
     * so the caller's list changes too.
     */
    public List<AdressListItem> items;
    /**
     * Binding assumes get() returns a live context, while removeAddress checks it for null before
     * casting to MainActivity.
     */
    public WeakReference<Context> contextRef;

    public User_Table user;
    public SessionManager sessionManager;

    public AdressRecyclerAdapter(WeakReference<Context> contextRef, List<AdressListItem> addresses) {
        this.items = addresses;
        this.contextRef = contextRef;
        this.sessionManager = new SessionManager(contextRef);
        // Loads the first User_Table row once, or null if none is stored; getParams reads its
        // token, so a removal needs a stored user.
        this.user = new Select().from(User_Table.class).executeSingle();
    }

    /**
     * Turns each character back into its ISO-8859-1 byte and decodes those bytes as UTF-8. Text
     * whose UTF-8 bytes were read as Latin-1 thus regains its real characters; for example, two
     * Latin-1 characters that form one UTF-8 sequence become one character. It returns null only
     * if a charset is unsupported.
     */
    public static String fixEncoding(String response) {
        try {
            byte[] bytes = response.toString().getBytes(
                    "ISO-8859-1");
            response = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }

        return response;
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView city;
        public TextView address;
        public TextView tel;
        public TextView descript;
        public TextView poCode;
        public ImageView cityBack;

        public ViewHolder(View v) {
            super(v);
            city = v.findViewById(R.id.city);
            address = v.findViewById(R.id.adress);
            tel = v.findViewById(R.id.tel);
            descript= v.findViewById(R.id.descript);
            poCode = v.findViewById(R.id.pocode);
            cityBack = v.findViewById(R.id.cityBack);
        }
    }

    /**
     * Queues the delete request and returns at once; the list changes only later, in the success
     * callback.
     */
    public void removeAddress(String adrId) {
        // Tag used to cancel the request
        String tag_string_req = "req_removeAddress";
        StringRequest strReq = new StringRequest(com.android.volley.Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                String utfResponse = fixEncoding(response);
                try {
                    JSONObject obj = new JSONObject(utfResponse);
                    // If "summary" is missing, getString throws JSONException, which the catch
                    // below handles without any list change.
                    String summary = obj.getString("summary");
                    if(summary.equals("ok")) {

                        // The sync flag is set before SyncService starts, and the service is
                        // started from the application instance.
                        sessionManager.setIsSyncing(true);
                        AppController.getInstance().startService(new Intent(AppController.getInstance(), SyncService.class));

                        // Scans the whole list, so if several items share the id the last match
                        // wins; -1 means no item matched, and then nothing local is touched.
                        int selectedInd = -1;
                        for (int i = 0; i < items.size(); i++)
                            if(items.get(i).Id.equals(adrId))
                                selectedInd = i;

                        if(selectedInd != -1)
                        {
                            // The local row is looked up by its mid column equal to adrId; if no
                            // row matches, the delete is skipped but the list item is still
                            // removed.
                            AdressesTable adressesTable = new Select()
                                    .from(AdressesTable.class)
                                    .where("mid = ?", adrId)
                                    .executeSingle();
                            if(adressesTable != null)
                                adressesTable.delete();
                            items.remove(selectedInd);
                            // A full refresh: every row after the removed one moves up one
                            // position and is rebound.
                            notifyDataSetChanged();
                        }
                    } else if (summary.equals("invalidtoken")) {
                        sessionManager.setLogin(false);
                        if (user != null)
                            user.delete();
                        Toast.makeText(AppController.getInstance(), "لطفا مجددا وارد برنامه شوید", Toast.LENGTH_LONG).show();
                        if(contextRef.get() != null)
                            ((MainActivity) contextRef.get()).popOutAndLogin();
                    }
                } catch (JSONException e) {
                    // JSON error
                    e.printStackTrace();
                    // Malformed JSON is only logged: no toast appears and the list is unchanged.
                    return;
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network or HTTP failure shows only the connectivity toast; the list and local
                // table are left as they are.
                Toast.makeText(AppController.getInstance(), R.string.connectivity_error, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("status", "removeaddress");
                params.put("token", user.token);
                params.put("addressid", adrId);
                return params;
            }
        };
        // Volley delivers responses on the main thread by default, which is where the callbacks
        // change the list and notify the adapter.
        AppController.getInstance().addToRequestQueue(strReq, tag_string_req);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.city.setText(items.get(position).city);
        holder.address.setText(func.FarsiNum(items.get(position).adress));
        holder.tel.setText(contextRef.get().getString(R.string.tel) + ": " + func.FarsiNum(items.get(position).tel));
        holder.descript.setText(contextRef.get().getString(R.string.descriptions) + ": " + func.FarsiNum(items.get(position).descript));
        holder.poCode.setText(contextRef.get().getString(R.string.zip_code) + ": " + func.FarsiNum(items.get(position).poCode));
        // Both branches set every colour, so a recycled view never keeps the selection colours of
        // the row it showed before.
        if(items.get(position).isSelected) {
            holder.cityBack.setColorFilter(ContextCompat.getColor(contextRef.get(),R.color.green_500));
            holder.address.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.green_500));
            holder.descript.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.green_400));
            holder.tel.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.green_300));
            holder.poCode.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.green_200));
        }
        else {
            holder.cityBack.clearColorFilter();
            holder.address.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.blue_500));
            holder.descript.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.blue_400));
            holder.tel.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.blue_300));
            holder.poCode.setBackgroundColor(ContextCompat.getColor(contextRef.get(), R.color.blue_200));
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // The view is inflated against parent with attachToRoot false, because RecyclerView
        // attaches item views itself.
        View v = LayoutInflater.from(contextRef.get())
                .inflate(R.layout.adress_list_item, parent, false);
        return new ViewHolder(v);
    }
}
