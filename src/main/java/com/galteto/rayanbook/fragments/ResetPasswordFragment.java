/*
 * Drives a three-step password reset against one server endpoint: send a code for a username,
 * check that code, then set a new password. `requestForgetPassword`, `confirmVerifyCode` and
 * `changePassword` each POST a `status` value to `AppConfig.URL_API` through the app's Volley
 * queue. Each reads `report.summary` from the JSON reply, where `"ok"` moves the flow on and any
 * other value shows the server message. The `username` and `memberId` fields carry data from one
 * step to the next, so the methods have to run in that order. The progress overlay is shown before
 * each request and hidden in both callbacks.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.VerifyCodeView;
import com.galteto.rayanbook.helper.safeOpenUrl;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.handleVolleyError;
import com.galteto.rayanbook.helper.utils.mLocale;
import com.rengwuxian.materialedittext.MaterialEditText;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A single button serves two steps, and the visibility of `verifyCodeView` tells which step the
 * screen is in.
 */
public class ResetPasswordFragment extends BaseFragment {

    /**
     * Set as the root view's tag in `onCreateView`, so the inflated view can be found by this
     * class name.
     */
    public static String TAG = ResetPasswordFragment.class.getSimpleName();
    /**
     * Filled in by `onAttach`. Toasts, dialogs and the casts to `MainActivity` all reach the host
     * through this reference.
     */
    public WeakReference<Context> contextRef;
    public MaterialEditText usernameEditText;
    public VerifyCodeView verifyCodeView;
    public FrameLayout progressLayout;
    /**
     * `username` is set once the phone-number check passes and is sent by all three requests.
     * `memberId` is set from the `memid` field of a successful code check and is sent only by
     * `changePassword`.
     */
    public String username = "", memberId = "";

    /**
     * Holds the prompt text. After a code is sent, it is replaced with a line naming the target
     * number.
     */
    public TextView sentToNumberText;


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Applies the app's locale before inflating, so the layout's strings load in that locale.
        if (getActivity() != null) {
            new mLocale().setLocale(getActivity().getBaseContext());
        }

        // Passes `false` because the fragment machinery attaches the returned view to `container`
        // itself.
        View rootView = inflater.inflate(R.layout.reset_password_fragment, container, false);
        rootView.setTag(TAG);

        rootView.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        SessionManager session = new SessionManager(contextRef);


        sentToNumberText = rootView.findViewById(R.id.Tv_SentToNumber);
        usernameEditText = rootView.findViewById(R.id.UserNameEditText);

        verifyCodeView = rootView.findViewById(R.id.etOTP);

        progressLayout = rootView.findViewById(R.id.progressLayout);
        // Swallow touches so the views below the progress overlay can't be used
        progressLayout.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        Button submitButton = rootView.findViewById(R.id.submitBtnSms);

        // Starting state: the prompt asks for a username, and only the username field is shown
        // until the server confirms that a code was sent.
        sentToNumberText.setText(R.string.enter_username);
        usernameEditText.setVisibility(View.VISIBLE);
        verifyCodeView.setVisibility(View.GONE);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The code view is made visible only by a successful `requestForgetPassword`, so a
                // visible code view means the button should check a code.
                if (verifyCodeView.getVisibility() == View.VISIBLE) {
                    // Any code shorter than 5 characters is refused before a request is made. For
                    // example, "1234" has length 4 and only shows the toast, while "12345" is
                    // sent.
                    if (verifyCodeView.getText().isEmpty() || verifyCodeView.getText().length() < 5) {
                        Toast.makeText(contextRef.get(), "کد تایید باید ۵ رقم باشد", Toast.LENGTH_SHORT).show();
                    } else {
                        confirmVerifyCode(verifyCodeView.getText().toString());
                    }
                } else {

                    // An empty username stops here with a toast, and no request or dialog follows.
                    if (usernameEditText.getText().toString().isEmpty()) {
                        Toast.makeText(contextRef.get(), getString(R.string.empty_username), Toast.LENGTH_SHORT).show();
                    } else {
                        // Only an 11-character value that starts with "09" is sent for an SMS
                        // code. For example, "09123456789" has 11 characters and passes, while
                        // "9123456789" has 10 and falls through to the dialog that offers the
                        // website.
                        if ((usernameEditText.getText().toString().length() == 11) && (usernameEditText.getText().toString().startsWith("09"))) {
                            // Saved before the request, because the confirm and change requests
                            // send `username` again from the field and not from the text box.
                            username = usernameEditText.getText().toString();
                            requestForgetPassword(username);
                            func.hideKeyboard(getActivity());
                        } else {

                            // Any username that is not in phone form is not sent to the server.
                            // This dialog's only action opens the site's reset page in a browser.
                            new MaterialDialog.Builder(contextRef.get())
                                    .content(R.string.open_web_for_pass)
                                    .contentGravity(GravityEnum.CENTER)
                                    .positiveText("باز کردن وبسایت")
                                    .positiveColor(ContextCompat.getColor(contextRef.get(), R.color.colorPrimaryDarker))
                                    .onPositive(new MaterialDialog.SingleButtonCallback() {
                                        @Override
                                        public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                            new safeOpenUrl(contextRef.get()).openUrl("http://www.bookshop.example/page_fa.asp?status=forgetpassword");
                                        }
                                    })
                                    .show();
                        }
                    }
                }
            }
        });

        return rootView;
    }

    @Override
    public void onAttach(Context _context) {
        super.onAttach(_context);
        // Kept as a weak reference to the attached context. The response listeners read it later,
        // after the request returns.
        contextRef = new WeakReference<>(_context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

    }


    /**
     * Step one. It asks the server to send a verification code for `username`. On `"ok"` it
     * switches the screen to code entry. Otherwise the UI stays on the username step and shows the
     * server's message, or a generic error when the message is empty.
     */
    public final void requestForgetPassword(final String username) {
        // Shown first. Its touch listener swallows input, so the submit button can't be pressed
        // again while this request is out.
        progressLayout.setVisibility(View.VISIBLE);

        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressLayout.setVisibility(View.GONE);
                // The raw reply goes through `func.fixEncoding` before it is parsed. All three
                // requests do this.
                String fixedResponse = func.fixEncoding(s);
                try {
                    JSONObject jsonObject = new JSONObject(fixedResponse);

                    // `getJSONObject` throws when `report` is missing. That lands in the catch
                    // below, where the overlay is already hidden and nothing is shown to the user.
                    JSONObject reportObject = jsonObject.getJSONObject("report");
                    String msg = reportObject.optString("message", "");
                    String summary = reportObject.optString("summary", "");

                    if (summary.equals("ok")) {

                        // The number is run through `func.FarsiNum` before it goes into the
                        // confirmation text.
                        sentToNumberText.setText("پیامکی حاوی کد تایید به شماره\n"
                                + func.FarsiNum(username) + " ارسال شد");
                        // Hiding the username field and showing the code view is what makes the
                        // next button press call `confirmVerifyCode`.
                        usernameEditText.setVisibility(View.GONE);
                        verifyCodeView.setVisibility(View.VISIBLE);

                    } else if (!msg.isEmpty()) {
                        Toast.makeText(contextRef.get(), msg, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(contextRef.get(), R.string.error, Toast.LENGTH_LONG).show();
                    }

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressLayout.setVisibility(View.GONE);
                // `handleVolleyError` turns the Volley error into the text of the toast. The same
                // pattern is used in the other two requests.
                String msg = new handleVolleyError().handle(volleyError);
                Toast.makeText(contextRef.get(), msg, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                // The server tells the steps apart by `status`. Here it is `forgetpassword`, then
                // `confirmforgetpassword`, then `changepassword`.
                params.put("status", "forgetpassword");
                params.put("username", username);
                return params;
            }
        };

        // A 40-second timeout. With a negative retry count, Volley's default policy makes no retry
        // after the first attempt. The same settings are used for every request here.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, -1, 1.0f));

        // The string is the Volley request tag, which lets the queue refer to this request by
        // name.
        AppController.getInstance().addToRequestQueue(stringRequest, "req_forgetpassword");
    }


    /**
     * Step two. It sends `username` and the typed code. On `"ok"` it stores `memid` and opens a
     * dialog for the new password. When `summaryinfo` contains `invalidverifcode`, it clears the
     * code view for another try. Other replies show the message or a generic error.
     */
    public final void confirmVerifyCode(final String verifyCode) {
        progressLayout.setVisibility(View.VISIBLE);

        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                progressLayout.setVisibility(View.GONE);
                String fixedResponse = func.fixEncoding(response);

                try {
                    JSONObject jObj = new JSONObject(fixedResponse);

                    JSONObject reportObject = jObj.getJSONObject("report");
                    // `summaryinfo` is read only to tell a wrong code apart from other failures.
                    String summaryInfo = reportObject.optString("summaryinfo", "");
                    String msg = reportObject.optString("message", "");
                    String summary = reportObject.optString("summary", "");
                    if (summary.equals("ok")) {
                        // This stays empty when the reply has no `memid`, and `changePassword`
                        // then sends an empty value.
                        memberId = reportObject.optString("memid", "");
                        // The dialog cannot be cancelled and does not close on submit, so a
                        // mismatch or a server error leaves it open for another try. It is
                        // dismissed on cancel and when changePassword succeeds, which is why the
                        // dialog is passed along.
                        new MaterialDialog.Builder(contextRef.get())
                                .title("کلمه عبور جدید")
                                .customView(R.layout.pass_input_layout, false)
                                .cancelable(false)
                                .autoDismiss(false)
                                .canceledOnTouchOutside(false)
                                .negativeText(R.string.cancel)
                                .positiveText(R.string.submit)
                                .positiveColor(ContextCompat.getColor(contextRef.get(), R.color.colorPrimaryDark))
                                .negativeColor(ContextCompat.getColor(contextRef.get(), R.color.grey_600))
                                .onNegative(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                        // Cancel closes the dialog and goes back through the host
                                        // activity, which leaves the reset screen.
                                        dialog.dismiss();
                                        ((MainActivity)contextRef.get()).onBackPressed();
                                    }
                                })
                                .onPositive(new MaterialDialog.SingleButtonCallback() {
                                    @Override
                                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {

                                        // The two password fields come from the dialog's custom
                                        // layout, `pass_input_layout`.
                                        EditText pass1EditText = (EditText) dialog.getCustomView().findViewById(R.id.pass1);
                                        EditText pass2EditText = (EditText) dialog.getCustomView().findViewById(R.id.pass2);

                                        // The fields are compared only for equality, with no
                                        // length or content rule. Two empty fields are equal, so
                                        // they are sent on.
                                        if (pass1EditText.getText().toString().equals(pass2EditText.getText().toString())) {
                                            // Both values are passed, along with the code that was
                                            // checked, so the server gets the code again. The
                                            // dialog is handed over so a successful change can
                                            // close it.
                                            changePassword(pass1EditText.getText().toString(),pass2EditText.getText().toString(),verifyCode,dialog);
                                        }else {
                                            Toast.makeText(contextRef.get(),"کلمات عبور وارد شده با یکدیگر مطابقت ندارند",Toast.LENGTH_LONG).show();
                                        }



                                    }
                                })
                                .show();
                    } else if (summaryInfo.contains("invalidverifcode")) {
                        Toast.makeText(contextRef.get(), msg, Toast.LENGTH_LONG).show();
                        // Clears the entered code while the code view stays visible, so the next
                        // press of submit checks a new code.
                        verifyCodeView.reset();
                    } else {
                        if (!msg.isEmpty()) {
                            Toast.makeText(contextRef.get(), msg, Toast.LENGTH_LONG).show();
                        } else Toast.makeText(contextRef.get(), R.string.error, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }

        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                progressLayout.setVisibility(View.GONE);
                String msg = new handleVolleyError().handle(error);
                Toast.makeText(contextRef.get(), msg, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {

                Map<String, String> params = new HashMap<>();
                params.put("status", "confirmforgetpassword");
                params.put("username", username);
                params.put("verifcode", verifyCode);

                return params;
            }

        };

        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, -1, 1.0f));

        AppController.getInstance().addToRequestQueue(stringRequest, "req_confirmforgetpassword");
    }


    /**
     * Step three. It sends both passwords with `username`, `memberId` and the verified code. On
     * `"ok"` it closes the password dialog and leaves the screen. On any failure the dialog stays
     * open, so the user can edit and submit again.
     */
    public final void changePassword(final String password1, final String password2, final String verifyCode, final MaterialDialog dialog){
        progressLayout.setVisibility(View.VISIBLE);

        final StringRequest stringRequest = new StringRequest(Request.Method.POST,
                AppConfig.URL_API, new Response.Listener<String>() {
            @Override
            public void onResponse(String s) {
                progressLayout.setVisibility(View.GONE);
                String fixedResponse = func.fixEncoding(s);
                try {
                    JSONObject jsonObject = new JSONObject(fixedResponse);

                    JSONObject reportObject = jsonObject.getJSONObject("report");
                    String msg = reportObject.optString("message", "");
                    String summary = reportObject.optString("summary", "");

                    if (summary.equals("ok")) {

                        Toast.makeText(contextRef.get(), "کلمه عبور با موفقیت تغییر کرد",Toast.LENGTH_LONG).show();
                        // The dialog is closed only here. Because `autoDismiss` is off, every
                        // other outcome leaves it open.
                        dialog.dismiss();
                        ((MainActivity)contextRef.get()).onBackPressed();

                    } else if (!msg.isEmpty()) {
                        Toast.makeText(contextRef.get(), msg, Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(contextRef.get(), R.string.error, Toast.LENGTH_LONG).show();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError volleyError) {
                progressLayout.setVisibility(View.GONE);
                String msg = new handleVolleyError().handle(volleyError);
                Toast.makeText(contextRef.get(), msg, Toast.LENGTH_LONG).show();
            }
        }) {
            @Override
            public Map<String, String> getParams() {
                // Every value sent here except the two passwords and the code comes from the
                // fields shared with the earlier steps.
                Map<String, String> params = new HashMap<>();
                params.put("status", "changepassword");
                params.put("username", username);
                params.put("password1", password1);
                params.put("password2", password2);
                params.put("memid", memberId);
                params.put("verifcode", verifyCode);

                return params;
            }
        };

        // Uses the same single-attempt, 40-second policy as the other two requests.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(40000, -1, 1.0f));

        AppController.getInstance().addToRequestQueue(stringRequest, "req_changepassword");
    }


}
