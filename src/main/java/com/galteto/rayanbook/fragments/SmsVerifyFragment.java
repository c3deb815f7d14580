/*
 * Checks the SMS code the user types against the server and, on success, stores the returned
 * profile locally and moves on to the profile screen. onCreateView reads the pending phone number
 * from SessionManager, shows it in Farsi digits, and wires the submit button to verifyAccount.
 * verifyAccount posts the code, phone and device details through Volley, and the response's
 * "report" object drives the outcome: "ok" logs the user in, saves a User_Table row, starts
 * SyncService and hands over to MainActivity; "error" puts the button in its error state and picks
 * a reaction from "summaryinfo". onAttach must run before the view is built, since every later
 * step reads contextRef.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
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
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.VerifyCodeView;
import com.galteto.rayanbook.helper.utils.EnNum;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.handleVolleyError;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsVerifyFragment extends BaseFragment {
    public static String tag = SmsVerifyFragment.class.getSimpleName();
    /**
     * Filled in onAttach; the request callbacks call get() on it, which returns null once the
     * context has been garbage collected.
     */
    public WeakReference<Context> contextRef;

    public VerifyCodeView otpView;
    public ActionProcessButton submitButton;
    public SessionManager sessionManager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {


        if (getActivity() != null) {
            // The locale is applied to the activity's base context before inflating, and skipped
            // when the fragment has no activity.
            new mLocale().setLocale(getActivity().getBaseContext());
        }

        View view = inflater.inflate(R.layout.sms_verify_fragment, container, false);
        view.setTag(tag);

        submitButton = view.findViewById(R.id.submit_btn);
        User_Table user = new Select().from(User_Table.class).executeSingle();

        sessionManager = new SessionManager(contextRef);
        // Captured as final so the click listener and the request body both use the number read
        // when the view was created.
        final String phone = sessionManager.getTempPhoneNumber();

        otpView = view.findViewById(R.id.etOTP);
        otpView.setTextSize(5);

        TextView Tv_SentToNumber = view.findViewById(R.id.Tv_SentToNumber);
        // func.FarsiNum converts the digits for display only; the request converts the number back
        // with EnNum.
        Tv_SentToNumber.setText("پیامکی حاوی کد تایید به شماره\n" + func.FarsiNum(phone) + " ارسال شد");

        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty code shows a toast and sends no request.
                if (otpView.getText().equals("")) {
                    Toast.makeText(contextRef.get(), R.string.enter_correctly, Toast.LENGTH_SHORT).show();
                } else {
                    verifyAccount(otpView.getText(), phone);
                }
            }
        });


            return view;

    }

    public final void verifyAccount(final String otpText, final String phone) {


        // The ActionProcessButton shows the in-progress state for values between 0 and 100, and -1
        // (set on every failure path below) shows the error state.
        submitButton.setProgress(5);
        Request<String> request = new StringRequest(
                Request.Method.POST, AppConfig.URL_API,
                new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {

                        // The raw body goes through func.fixEncoding before parsing, so the JSON
                        // parser sees the repaired text.
                        String fixedResponse = func.fixEncoding(response);
                        try {
                            JSONObject jObj = new JSONObject(fixedResponse);
                            // getJSONObject and getString throw JSONException when a key is
                            // absent, which lands in the catch block: the button turns to error
                            // and no message is shown.
                            JSONObject report = jObj.getJSONObject("report");
                            String summary = report.getString("summary");
                            String summaryinfo = report.getString("summaryinfo");
                            String message = report.getString("message");

                            // "ok" and "error" are tested separately, so any other summary value
                            // leaves the screen unchanged.
                            if (summary.equals("ok")) {
                                sessionManager.setLogin(true);
                                // Each profile field uses getString, so a single missing key jumps
                                // to the catch block before the row is saved.
                                final String firstname = report.getString("firstname");
                                String lastname = report.getString("lastname");
                                String memid = report.getString("memid");
                                String sex = report.getString("sex");
                                String token = report.getString("token");
                                String credit = report.getString("creditbalance");

                                User_Table table = new User_Table();

                                table.firstname = firstname;
                                table.lastname = lastname;
                                table.memId = memid;
                                table.sex = sex;
                                table.token = token;
                                table.credit = credit;
                                // ActiveAndroid's save() writes this freshly built object as a new
                                // row.
                                table.save();
                                contextRef.get().startService(new Intent(contextRef.get(), SyncService.class));
                                // The handler waits 1000 ms before switching screens, and the cast
                                // requires the host context to be a MainActivity.
                                new Handler().postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        ((MainActivity) contextRef.get()).popAndReplaceLoginWithProfile();
                                    }
                                }, 1000);

                            }

                            if (summary.equals("error")) {
                                submitButton.setProgress(-1);

                                // "invalidverifcode" clears the code field so the user can type it
                                // again, and the server's message explains why.
                                if (summaryinfo.equals("invalidverifcode")) {
                                    otpView.reset();
                                    Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
                                } else if (summaryinfo.equals("activated")) {
                                    sessionManager.setLogin(false);
                                    ((MainActivity) contextRef.get()).popFragment();
                                } else {
                                    Toast.makeText(contextRef.get(), message, Toast.LENGTH_LONG).show();
                                }
                            }

                        } catch (JSONException ignored) {
                            submitButton.setProgress(-1);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // handleVolleyError turns the network or HTTP failure into the text shown in the
                // toast.
                Toast.makeText(contextRef.get(), new handleVolleyError().handle(error), Toast.LENGTH_LONG).show();
                submitButton.setProgress(-1);
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();

                // Fields are joined with pipes, for example MODEL "Pixel 7" and BRAND "google"
                // give "Pixel 7|google|…" followed by DEVICE and MANUFACTURER.
                String deviceName = Build.MODEL + "|" + Build.BRAND + "|" + Build.DEVICE + "|" + Build.MANUFACTURER;
                params.put("status", "verifyaccount");
                params.put("verifcode", otpText);
                //convert number to en from fa
                params.put("mobile", new EnNum().EnNum(phone));
                // The device's Settings.Secure ANDROID_ID is sent as "serial".
                params.put("serial", Settings.Secure.getString(contextRef.get().getContentResolver(), Settings.Secure.ANDROID_ID));
                params.put("devicename", deviceName);
                return params;
            }
        };


        //set a 15 sec overtime for the request and 1 retry
        request.setRetryPolicy(new DefaultRetryPolicy(
                15000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // "req_verify" is the tag the app's request queue files this request under.
        AppController.getInstance().addToRequestQueue(request, "req_verify");


    }
}
