/*
 * A profile-editing screen that sends the user's first name, last name and email to the API and
 * reacts to the server's answer. onAttach stores the host context in a weak reference, which the
 * session manager, toasts and request callbacks then use. onCreateView inflates the form, reads
 * the single stored user row and puts its values in as hints. A submit with any empty field only
 * shows a toast; otherwise updateProfile posts the fields through the app-wide Volley queue. An
 * "ok" reply starts the sync service and goes back, and an "invalidtoken" reply logs the user out.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dd.processbutton.iml.ActionProcessButton;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EditProfileFragmnet extends BaseFragment {

    /**
     * Set as the root view's tag in onCreateView.
     */
    public static String TAG = EditProfileFragmnet.class.getSimpleName();

    public SessionManager sessionManager;
    /**
     * The single local user row loaded in onCreateView; its token goes into the request, and it is
     * deleted when the server rejects that token.
     */
    public User_Table user;
    /**
     * Filled in onAttach; the response callbacks cast its referent to MainActivity, so the host
     * activity is expected to be a MainActivity.
     */
    public WeakReference<Context> contextRef;
    public EditText emailEditText, fnameEditText, lnameEditText;
    public ActionProcessButton submitButton;

    /**
     * Puts the button into its progress state and queues a POST; the field values are read only
     * when Volley calls getParams, so they reflect the text at send time.
     */
    public final void updateProfile() {
        // In ActionProcessButton, 1 to 99 shows progress, 100 shows completion and -1 shows the
        // error state; the callbacks below move the button to 100 or -1.
        submitButton.setProgress(1);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // The raw body goes through func.fixEncoding, and the JSON is parsed from that
                // result, not from the original string.
                final String json = func.fixEncoding(response);
                String summary;

                try {

                    // Parsing json object response
                    // response will be a json object
                    JSONObject jObj = new JSONObject(json);

                    // With the empty default, a missing summary matches neither branch below, so
                    // nothing further happens and the button keeps its progress state.
                    summary = jObj.optString("summary", "");

                    if (summary.equals("ok")) {
                        submitButton.setProgress(100);
                        // SyncService is started with the attached context before the screen is
                        // left.
                        contextRef.get().startService(new Intent(contextRef.get(), SyncService.class));
                        // The one-second delay keeps the completed button state on screen before
                        // MainActivity pops this fragment.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) contextRef.get()).onBackPressed();
                            }
                        }, 1000);
                    } else if (summary.equals("invalidtoken")) {
                        // Clears the login flag and deletes the local user row before handing off,
                        // so the login screen starts with no stored user; the null check covers a
                        // weak reference whose context has been cleared.
                        sessionManager.setLogin(false);
                        user.delete();
                        if (((MainActivity) contextRef.get()) != null) {
                            ((MainActivity) contextRef.get()).popOutAndLogin();
                        }
                    }


                } catch (JSONException e) {
                    // A body that is not valid JSON is only printed, and the button stays in its
                    // progress state.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Any network or HTTP error shows the button's error state; the request is not
                // retried.
                submitButton.setProgress(-1);
            }
        }) {

            // Volley calls this when it builds the form-encoded POST body.
            @Override
            public Map<String, String> getParams() {
                // Posting parameters to update the profile
                Map<String, String> params = new HashMap<String, String>();
                // The shared URL_API endpoint is told which operation to run through the status
                // field.
                params.put("status", "updateprofile");
                params.put("token", user.token);
                params.put("fname", fnameEditText.getText().toString());
                params.put("lname", lnameEditText.getText().toString());
                params.put("email", emailEditText.getText().toString());
                return params;
            }

        };

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_update_profile");
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // A weak reference, so pending request callbacks do not keep the context alive after
        // detachment.
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        if (getActivity() != null) {
            // Runs before inflation, so the locale is applied to the base context before any
            // layout strings are loaded.
            new mLocale().setLocale(getActivity().getBaseContext());
        }

        View view = inflater.inflate(R.layout.edit_profile_fragment, container, false);
        view.setTag(TAG);

        // Relies on onAttach having set contextRef, which the fragment lifecycle runs before
        // onCreateView.
        sessionManager = new SessionManager(contextRef);

        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        submitButton = view.findViewById(R.id.submit_btn);
        fnameEditText = view.findViewById(R.id.fnameET);
        lnameEditText = view.findViewById(R.id.lnameET);
        emailEditText = view.findViewById(R.id.emailET);

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only exact empty strings are rejected; a field holding just spaces passes and is
                // sent as typed.
                if (fnameEditText.getText().toString().equals("") || lnameEditText.getText().toString().equals("") || emailEditText.getText().toString().equals("")) {
                    Toast.makeText(contextRef.get(), R.string.enter_correctly, Toast.LENGTH_SHORT).show();
                } else {
                    updateProfile();
                }

            }
        });

        ((ScrollView) view.findViewById(R.id.scroll)).fullScroll(View.FOCUS_DOWN);

        // executeSingle returns the first User_Table row, or null when the table is empty, in
        // which case no hints are set.
        user = new Select()
                .from(User_Table.class)
                .executeSingle();

        if (user != null) {

            // The stored names are only shown as hints and the fields start empty, so all three
            // must be retyped before the empty-field check lets a submit through; a fixed default
            // first name gets a generic hint instead of being shown.
            if (user.firstname != null && user.firstname.equals("کاربر")) {
                fnameEditText.setHint("نام...");
            } else if (user.firstname != null) {
                fnameEditText.setHint(user.firstname);
            }

            if (user.lastname != null && user.lastname.equals("جدید")) {
                lnameEditText.setHint("نام خانوادگی...");
            } else if (user.lastname != null) {
                lnameEditText.setHint(user.lastname);
            }

            // An email stored as "-" or as an empty string counts as unset and gets the generic
            // hint.
            if (user.email != null && (user.email.equals("-") || user.email.equals(""))) {
                emailEditText.setHint("ایمیل");
            } else if (user.email != null) {
                emailEditText.setHint(user.email);
            }

        }

        return view;
    }

}
