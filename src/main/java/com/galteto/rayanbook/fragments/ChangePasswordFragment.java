/*
 * Shows a form with two password fields and, when both are filled and equal, posts a password
 * change to the API with the token of the locally stored user. onCreateView builds the views,
 * loads that user and wires the submit button. The click handler validates the fields and calls
 * sendChangePasswordRequest, whose Volley callbacks drive the button's progress state. A success
 * reply returns to the previous screen after one second, an invalid-token reply hands off to the
 * MainActivity re-login flow, and other failures put the button into its error state. Callbacks
 * reach the host through a weak reference to the attached context and skip their work once it has
 * been collected.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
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
import com.android.volley.DefaultRetryPolicy;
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
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.handleVolleyError;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ChangePasswordFragment extends BaseFragment {

    public static String TAG = ChangePasswordFragment.class.getSimpleName();
    public User_Table user;
    /**
     * Set in onAttach and read by the toasts and the response callbacks; get() returns null once
     * the context has been collected, which the callbacks check before casting to MainActivity.
     */
    public WeakReference<Context> contextRef;
    public ActionProcessButton submitButton;
    public EditText newPasswordField;
    public EditText confirmPasswordField;


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextRef=new WeakReference<Context>(context);    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (getActivity() != null) {
            new mLocale().setLocale(getActivity().getBaseContext());
        }
        View view = inflater.inflate(R.layout.change_password_fragment, container, false);
        view.setTag(TAG);
        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity()!=null){
                    getActivity().onBackPressed();
                }
            }
        });
        submitButton=(ActionProcessButton)view.findViewById(R.id.submit_btn);
        newPasswordField=(EditText)view.findViewById(R.id.n1);
        confirmPasswordField=(EditText)view.findViewById(R.id.n2);
        // Reads the first stored user row, whose token goes with the request; ActiveAndroid's
        // executeSingle returns null when the table is empty.
        user=new Select().from(User_Table.class).executeSingle();

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Validation runs in order: an empty field stops with one message, then unequal
                // fields stop with another, and only matching non-empty values reach the request.
                // For example "abc" and "abd" show the mismatch toast and send nothing.
                if (newPasswordField.getText().toString().equals("")||confirmPasswordField.getText().toString().equals("")) {
                    Toast.makeText(contextRef.get(),R.string.enter_correctly,Toast.LENGTH_SHORT).show();
                } else if (!newPasswordField.getText().toString().equals(confirmPasswordField.getText().toString())){
                    Toast.makeText(contextRef.get(),R.string.password_mismatch,Toast.LENGTH_SHORT).show();

                } else {
                    // Both fields go to the server as password1 and password2; by this point they
                    // hold the same text.
                    sendChangePasswordRequest(newPasswordField.getText().toString(),confirmPasswordField.getText().toString(),user.token);
                }
            }
        });

        ((ScrollView)view.findViewById(R.id.scroll)).fullScroll(View.FOCUS_DOWN);

        return view;
    }

    public final void sendChangePasswordRequest(final String newPassword,final  String confirmPassword,final  String token) {

        // ActionProcessButton treats values from 1 to 99 as the busy state, 100 as complete and -1
        // as error; the callbacks below move the button to one of the last two.
        submitButton.setProgress(5);
        StringRequest updateRequest = new StringRequest(Request.Method.POST, AppConfig.URL_API,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        response = func.fixEncoding(response);
                        try {
                            // The reply is expected as {"report":{summary, message, summaryinfo}}.
                            // If "report" is absent, a JSONException is thrown and the button
                            // shows the error state.
                            JSONObject jObj = new JSONObject(response).getJSONObject("report");
                            String msg = jObj.optString("message", "");
                            String summary = jObj.optString("summary", "");
                            // Only the summary "ok" counts as success, and on success the server
                            // message is not shown.
                            if (summary.equals("ok")) {
                                submitButton.setProgress(100);
                                // Volley delivers responses on the main thread, so this Handler
                                // posts there too; the one-second delay leaves the completed
                                // button visible before going back.
                                new Handler().postDelayed(new Runnable() {

                                    @Override
                                    public void run() {
                                        if (((MainActivity) contextRef.get()) != null) {
                                            ((MainActivity) contextRef.get()).onBackPressed();
                                        }
                                    }
                                }, 1000);

                            } else {
                                String summaryInfo=jObj.optString("summaryinfo", "");
                                // A rejected token hands off to MainActivity.popOutAndLogin
                                // instead of showing an error, and the button stays in its busy
                                // state.
                                if (summaryInfo.equals("invalidtoken")){
                                    if (((MainActivity) contextRef.get()) != null) {
                                        ((MainActivity) contextRef.get()).popOutAndLogin();
                                    }
                                }else {
                                    // Any other failure sets the error state; the server message
                                    // is toasted only when it is non-empty.
                                    if (!msg.isEmpty()) {
                                        submitButton.setProgress(-1);
                                        Toast.makeText(contextRef.get(), msg, Toast.LENGTH_SHORT).show();
                                    } else {
                                        submitButton.setProgress(-1);
                                    }
                                }
                            }


                        } catch (JSONException e) {
                            e.printStackTrace();
                            submitButton.setProgress(-1);
                        }

                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                    // Network and HTTP failures also set the error state; handleVolleyError turns
                    // the error into the toast text.
                    submitButton.setProgress(-1);
                handleVolleyError hve = new handleVolleyError();
                // No toast once the user has left this screen.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), hve.handle(error), Toast.LENGTH_LONG).show();
                }

            }
        }) {

            // Volley calls getParams when it builds the POST body, so the captured arguments are
            // form-encoded as status, password1, password2 and token.
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("status", "changepassword");
                params.put("password1", newPassword);
                params.put("password2", confirmPassword);
                params.put("token", token);
                return params;
            }

        };

        // 20-second timeout; with a retry count of -1, Volley makes no further attempt after the
        // first one fails, so the backoff multiplier has no effect.
        updateRequest.setRetryPolicy(new DefaultRetryPolicy(20000, -1, (float) 1.0));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(updateRequest, "req_changepassword");

    }

}
