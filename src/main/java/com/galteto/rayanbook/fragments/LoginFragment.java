/*
 * Drives the combined login and sign-up screen: the text fields and buttons are bound once in
 * onCreateView, and the sign-up button switches the same fields between login and registration
 * modes. The main button validates input and calls sendLoginRequest or sendSignUpRequest, each of
 * which posts a form to AppConfig.URL_API through the shared Volley queue. Each response's
 * "report" object decides whether to show a message, open SMS verification, or store the user and
 * switch to the profile screen. onResume and onPause keep pageVisible current so late network
 * callbacks only touch the UI while the fragment is showing.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.activeandroid.query.Delete;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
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
import com.galteto.rayanbook.helper.utils.EnNum;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.handleVolleyError;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds its Context only through contextRef, so every callback reaches the host activity through
 * contextRef.get() and casts it to MainActivity.
 */
public class LoginFragment extends BaseFragment {

    public static String TAG = LoginFragment.class.getSimpleName();
    public MaterialEditText userNameField;
    public MaterialEditText passwordField;
    public MaterialEditText passwordConfirmField;
    public ActionProcessButton loginButton;
    public Button signUpButton;
    public Button forgetPassButton;
    /**
     * Set in onAttach, before onCreate and onCreateView read it to build the SessionManager.
     */
    public WeakReference<Context> contextRef;
    /**
     * False shows the login form; true shows the registration form with the confirm field. Only
     * the sign-up button's listener flips it, and the main button reads it to pick which request
     * to send.
     */
    public boolean registerMode = false;
    /**
     * True between onResume and onPause; response and error callbacks check it before most toasts
     * and button changes.
     */
    public boolean pageVisible = false;
    public SessionManager sessionManager;

    // Reinterprets a response decoded as ISO-8859-1 as UTF-8
    public static String fixEncoding(String response) {
        // Volley's StringRequest decodes the body with the charset from the response headers, and
        // falls back to ISO-8859-1 when none is given. Encoding back to ISO-8859-1 recovers the
        // raw bytes one for one, so decoding them as UTF-8 joins a two-byte UTF-8 character, shown
        // as two Latin-1 characters, back into one.
        try {
            byte[] bytes = response.toString().getBytes("ISO-8859-1");
            return new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            // The caller passes this null on to the JSON parser, so the callbacks must handle a
            // failed parse.
            return null;
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A weak reference, so a pending request does not hold a strong reference to the activity
        // through this fragment.
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sessionManager = new SessionManager(contextRef);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.login_fragment, container, false);
        rootView.setTag(TAG);
        // Built again each time the view is inflated, still from the same contextRef.
        sessionManager = new SessionManager(contextRef);
        userNameField = (MaterialEditText) rootView.findViewById(R.id.UserNameEditText);
        passwordField = (MaterialEditText) rootView.findViewById(R.id.PassWordEditText);
        passwordConfirmField = (MaterialEditText) rootView.findViewById(R.id.PassWordEditText2);
        loginButton = (ActionProcessButton) rootView
                .findViewById(R.id.loginBtn);
        signUpButton = (Button) rootView.findViewById(R.id.signUpBtn);
        userNameField.requestFocus();
        forgetPassButton = (Button) rootView.findViewById(R.id.forgetPassBtn);
        // ENDLESS mode makes setProgress(1) run an open-ended animation while a request is in
        // flight; the callbacks then set 100 for done or -1 for failure.
        loginButton.setMode(ActionProcessButton.Mode.ENDLESS);
        forgetPassButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) contextRef.get()).pushFragment(new ResetPasswordFragment());
            }
        });

        rootView.findViewById(R.id.support_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) contextRef.get()).pushFragment(new SupportFragmnet());
            }
        });

        rootView.findViewById(R.id.about_us_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((MainActivity) contextRef.get()).pushFragment(new AboutFragment());
            }
        });
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Registration checks run in this order: all three fields filled, then the
                // passwords match, then the number length. Only the first failing check shows a
                // toast.
                if (registerMode) {
                    if (!userNameField.getText().toString().equals("")
                            && !passwordField.getText().toString().equals("")
                            && !passwordConfirmField.getText().toString().equals("")) {

                        if (!passwordField.getText().toString().equals(
                                passwordConfirmField.getText().toString())) {
                            Toast.makeText(contextRef.get(), R.string.password_mismatch,
                                    Toast.LENGTH_SHORT).show();
                        } else {
                            // Accepts exactly 11 characters, the length of the hint "09XXXXXXXXX";
                            // ten or twelve digits show the invalid-mobile toast.
                            if (userNameField.getText().toString().length() != 11) {
                                Toast.makeText(contextRef.get(), R.string.invalid_mobie,
                                        Toast.LENGTH_SHORT).show();
                            } else {
                                sendSignUpRequest(userNameField.getText().toString(), passwordField
                                        .getText().toString(), passwordConfirmField.getText().toString());
                            }
                        }
                    } else {
                        Toast.makeText(contextRef.get(), R.string.enter_correctly,
                                Toast.LENGTH_SHORT).show();
                    }

                } else {
                    // Login only checks that both fields are non-empty; the confirm field is
                    // hidden in this mode and ignored.
                    if (!userNameField.getText().toString().isEmpty() &&
                            !passwordField.getText().toString().isEmpty()) {


                        sendLoginRequest(userNameField.getText().toString(), passwordField
                                .getText().toString());
                    } else {
                        Toast.makeText(contextRef.get(), R.string.enter_correctly,
                                Toast.LENGTH_SHORT).show();
                    }

                }


            }
        });

        signUpButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Each branch undoes the other's changes to hint, label, input type, confirm-field
                // and forgot-password visibility, and button texts, so repeated taps alternate
                // cleanly between the two modes.
                if (!registerMode) {
                    userNameField.setHint(getString(R.string.example) + ": 09XXXXXXXXX");
                    userNameField.setFloatingLabelText(getString(R.string.phone_number));
                    // A phone keypad is used in registration because the username there is the
                    // mobile number checked above.
                    userNameField.setInputType(InputType.TYPE_CLASS_PHONE);
                    userNameField.clearFocus();
                    passwordConfirmField.setVisibility(View.VISIBLE);
                    loginButton.setText(R.string.register);
                    signUpButton.setText(R.string.login);
                    forgetPassButton.setVisibility(View.GONE);
                    registerMode = true;
                } else {
                    userNameField.setHint("");
                    userNameField.setFloatingLabelText(getString(R.string.username));
                    userNameField.setInputType(InputType.TYPE_CLASS_TEXT);
                    userNameField.clearFocus();
                    passwordConfirmField.setVisibility(View.GONE);
                    loginButton.setText(R.string.login);
                    signUpButton.setText(R.string.register);
                    forgetPassButton.setVisibility(View.VISIBLE);
                    registerMode = false;
                }

            }
        });
        return rootView;
    }

    /**
     * Posts status "signup" with the number and both passwords. On success the number is kept in
     * SessionManager for SmsVerifyFragment to use.
     */
    public final void sendSignUpRequest(final String username, final String password, final String repassword) {
        func.hideKeyboard((MainActivity) contextRef.get());

        loginButton.setProgress(1);
        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                response = LoginFragment.fixEncoding(response);
                // Re-enables the button only when the fragment is showing.
                if (pageVisible)
                    loginButton.setEnabled(true);

                try {
                    JSONObject jObj = new JSONObject(response);
                    JSONObject reportObj;
                    // getJSONObject and getString throw JSONException when a key is missing, so a
                    // reply without report, summary, summaryinfo or message goes to the catch
                    // block.
                    reportObj = jObj.getJSONObject("report");
                    String summary = reportObj.getString("summary");
                    String summaryinfo = reportObj.getString("summaryinfo");
                    String message = reportObj.getString("message");

                    // This branch pushes the verification screen without checking pageVisible,
                    // unlike the error branches below.
                    if (summary.equals("ok")) {
                        sessionManager.setTempPhoneNumber(username);
                        ((MainActivity) contextRef.get()).pushFragment(new SmsVerifyFragment());
                    }
                    if (summary.equals("error")) {
                        // "notactive" is handled like success: the server's message is shown and
                        // the user is still sent on to SMS verification with the stored number.
                        if (summaryinfo.equals("notactive")) {
                            if (pageVisible) {
                                Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
                                sessionManager.setTempPhoneNumber(username);
                                ((MainActivity) contextRef.get()).pushFragment(new SmsVerifyFragment());
                            }
                        } else {
                            // Any other error shows the server's message and sets the button's
                            // error state.
                            if (pageVisible) {
                                loginButton.setProgress(-1);
                                Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                    loginButton.setProgress(-1);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors, timeouts and HTTP error codes arrive here instead of onResponse;
                // handleVolleyError turns the error into the text shown.
                if (pageVisible) {
                    loginButton.setProgress(-1);
                    loginButton.setEnabled(true);
                    Toast.makeText(contextRef.get(),
                            new handleVolleyError().handle(error), Toast.LENGTH_LONG).show();
                }
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Volley calls this to build the form body for the POST, after the request has
                // been queued.
                Map<String, String> params = new HashMap<String, String>();
                params.put("status", "signup");
                // The username is passed through EnNum before sending; the passwords are sent as
                // typed.
                params.put("username", new EnNum().EnNum(username));
                params.put("password1", password);
                params.put("password2", repassword);
                return params;
            }

        };
        // 20000 ms per attempt. Volley retries while its attempt count, which becomes 1 after the
        // first timeout, is at most the maximum, so a maximum of -1 means the request is never
        // resent.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_signup");
    }

    /**
     * Posts the credentials together with a device serial and device name. On success it replaces
     * the stored user row, marks the session logged in, starts SyncService and then switches to
     * the profile screen.
     */
    public final void sendLoginRequest(final String username, final String password) {

        func.hideKeyboard((MainActivity) contextRef.get());

        loginButton.setProgress(1);

        StringRequest strReq = new StringRequest(Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                response = LoginFragment.fixEncoding(response);
                try {

                    JSONObject jObj = new JSONObject(response);
                    JSONObject reportObj;
                    reportObj = jObj.getJSONObject("report");
                    String summary = reportObj.getString("summary");
                    // The value is not kept, but reading it makes summaryinfo a required key: a
                    // reply without it fails here and ends in the catch block.
                    reportObj.getString("summaryinfo");
                    String message = reportObj.getString("message");

                    // The button is set to done and disabled only while visible, but the user data
                    // below is saved whatever pageVisible is.
                    if (summary.equals("ok")) {
                        if (pageVisible) {

                            loginButton.setProgress(100);
                            loginButton.setEnabled(false);

                        }
                        // Any missing profile key throws before the database is touched, so a
                        // partial reply leaves the stored user unchanged.
                        String firstname = reportObj.getString("firstname");
                        String lastname = reportObj.getString("lastname");
                        String memid = reportObj.getString("memid");
                        String sex = reportObj.getString("sex");
                        String token = reportObj.getString("token");
                        String credit = reportObj.getString("creditbalance");
                        //save userinfo
                        new Delete().from(User_Table.class).execute();
                        // Earlier User_Table rows were deleted just before, so after this save the
                        // table holds this login's row plus anything written in between.
                        User_Table userTable = new User_Table();
                        userTable.firstname = firstname;
                        userTable.lastname = lastname;
                        userTable.memId = memid;
                        userTable.sex = sex;
                        userTable.token = token;
                        userTable.credit = credit;
                        userTable.save();
                        // Set after the user row is saved, so the session is only marked logged in
                        // once its data is stored.
                        sessionManager.setLogin(true);


                        Intent intentSyncService = new Intent(contextRef.get(),
                                SyncService.class);
                        contextRef.get().startService(intentSyncService);

                        // The one-second delay lets the completed button state show before
                        // MainActivity swaps this screen for the profile. The no-argument Handler
                        // posts to the thread running this callback, which for Volley is the main
                        // thread.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                ((MainActivity) contextRef.get()).replaceLoginWithProfile();

                            }
                        }, 1000L);
                    }
                    // An "error" summary shows the server message; a summary that is neither "ok"
                    // nor "error" does nothing and leaves the button animating.
                    if (summary.equals("error")) {
                        if (pageVisible) {
                            Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG)
                                    .show();
                            loginButton.setProgress(-1);
                        }

                    }

                } catch (JSONException e) {
                    // The catch sets the error state without checking pageVisible.
                    e.printStackTrace();
                    loginButton.setProgress(-1);
                }

            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Unlike the sign-up error path, this one does not re-enable the button.
                if (pageVisible) {
                    loginButton.setProgress(-1);
                    Toast.makeText(contextRef.get(),
                            new handleVolleyError().handle(error), Toast.LENGTH_LONG).show();
                }
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("status", "login");
                params.put("login_username", new EnNum().EnNum(username));
                params.put("login_password", password);
                // ANDROID_ID, read from Settings.Secure, is sent as the device serial.
                params.put("serial", Settings.Secure.getString(contextRef.get().getContentResolver(), Settings.Secure.ANDROID_ID));
                // Four build fields joined by "|", in the form MODEL|BRAND|DEVICE|MANUFACTURER.
                params.put("devicename", Build.MODEL + "|" + Build.BRAND + "|" + Build.DEVICE + "|" + Build.MANUFACTURER);
                return params;
            }

        };

        // Same policy as sign-up: a 20-second timeout and no resend.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, -1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);

        strReq.setRetryPolicy(policy);
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(strReq, "req_login");
    }

    @Override
    public void onPause() {
        super.onPause();
        // Cleared here so responses that arrive while the fragment is paused skip most toasts and
        // button updates.
        pageVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Set on every resume, including the first one after the view is created, so the
        // visibility checks hold from the first request.
        pageVisible = true;
    }


}
