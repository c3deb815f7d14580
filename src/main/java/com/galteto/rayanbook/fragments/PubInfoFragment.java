/*
 * Shows one publisher's details fetched from the server. onCreate reads the publisher id from the
 * arguments; onCreateView binds the views and tap handlers and, 50 ms later, sends a Volley POST
 * with status publisherinfo. The response fills the views only while the fragment is resumed, a
 * flag set by onResume and cleared by onPause. Values the server sends as "-" are shown as "-",
 * and the email, website and book-list taps treat that text as absent. The cart badge is refreshed
 * from local CartTable rows on each resume.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.activeandroid.query.Select;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.PicassoCircleTransformation;
import com.galteto.rayanbook.helper.TextViewEx;
import com.galteto.rayanbook.helper.utils.func;
import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import me.grantland.widget.AutofitTextView;

import org.json.JSONException;
import org.json.JSONObject;

public class PubInfoFragment extends BaseFragment {

    public WeakReference<Context> contextRef;

    public RelativeLayout loadingLayout;

    public AutofitTextView publisherName;

    public AutofitTextView phoneText;

    public AutofitTextView faxText;

    public AutofitTextView emailText;

    public AutofitTextView websiteText;

    public AutofitTextView booksText;

    public TextViewEx descriptionText;

    public ImageView logo;

    public AutofitTextView addressText;

    public AutofitTextView managerText;

    public TextView cartCount;

    /**
     * Taken from the "publisherId" argument: empty when the key is missing, null when there are no
     * arguments at all; it is sent to the server and handed to SearchFragment.
     */
    public String publisherId;

    /**
     * Gates the response handler, so a reply that arrives while paused changes no views.
     */
    public boolean resumed = false;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pub_info_fragment, container, false);

        cartCount = (TextView) view.findViewById(R.id.cart_count);

        view.findViewById(R.id.cart).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                startActivity(new Intent(contextRef.get(), CartActivity.class));
            }
        });

        loadingLayout = (RelativeLayout) view.findViewById(R.id.loading);

        publisherName = (AutofitTextView) view.findViewById(R.id.pubـname);
        phoneText = (AutofitTextView) view.findViewById(R.id.phone_txt);
        faxText = (AutofitTextView) view.findViewById(R.id.fax_txt);
        emailText = (AutofitTextView) view.findViewById(R.id.info_email);
        websiteText = (AutofitTextView) view.findViewById(R.id.website_txt);
        booksText = (AutofitTextView) view.findViewById(R.id.books_txt);
        descriptionText = (TextViewEx) view.findViewById(R.id.descripTxt);
        logo = (ImageView) view.findViewById(R.id.logo);
        addressText = (AutofitTextView) view.findViewById(R.id.address_txt);
        managerText = (AutofitTextView) view.findViewById(R.id.modir_txt);

        view.findViewById(R.id.phone_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!phoneText.getText().toString().equals("-")) {
                    // Tapping the phone number does nothing
                }
            }
        });

        view.findViewById(R.id.email_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!emailText.getText().toString().equals("-")) {

                    // ACTION_SEND with EXTRA_EMAIL as a one-element address array, offered through
                    // a chooser titled by the send_email_using string.
                    Intent Email = new Intent(android.content.Intent.ACTION_SEND);
                    Email.setType("text/html");
                    Email.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailText.getText().toString().trim()});
                    startActivity(Intent.createChooser(Email, getString(R.string.send_email_using)));
                }
            }
        });

        view.findViewById(R.id.website_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!websiteText.getText().toString().equals("-")) {

                    String url = websiteText.getText().toString().trim();
                    if (!url.startsWith("http"))
                        url = "http://" + url;
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(url));
                    startActivity(i);
                }
            }
        });

        view.findViewById(R.id.books_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!booksText.getText().toString().equals("-")) {

                    // An empty searchFor together with publisherid asks SearchFragment for this
                    // publisher's books; the hint reuses the displayed name, which may already
                    // carry the publication prefix.
                    Bundle bundle = new Bundle();
                    bundle.putString("searchFor", "");
                    bundle.putString("searchIn", "-");
                    bundle.putString("publisherid", publisherId);
                    bundle.putString("hint", getString(R.string.search_in) + " " + publisherName.getText().toString().trim());
                    Fragment fragment = new SearchFragment();
                    fragment.setArguments(bundle);
                    ((MainActivity) contextRef.get()).pushFragment(fragment);
                }
            }
        });

        // The 50 ms post sends the request after onCreateView has returned and the views are
        // bound.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                getPublisherInfo();
            }
        }, 50);

        return view;
    }

    public void getPublisherInfo() {

        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_API, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {

                // func.fixEncoding is applied to the raw text before JSON parsing.
                String fixed = func.fixEncoding(response);

                try {

                    JSONObject jObj = new JSONObject(fixed);
                    JSONObject jsonObjectReport = jObj.getJSONObject("report");

                    // Both checks must pass: summary contains "ok" and the fragment is resumed;
                    // otherwise no view changes and the loading view stays shown.
                    if (jsonObjectReport.getString("summary").contains("ok") && resumed) {

                        loadingLayout.setVisibility(View.GONE);

                        // xtype defaults to 1 when absent; 1 prefixes the publication label, 0
                        // shows the bare name, and any other value leaves the name view unchanged.
                        int type = jsonObjectReport.optInt("xtype", 1);
                        String pub_name = jsonObjectReport.getString("title");
                        String pub_descript = jsonObjectReport.getString("descript");
                        // Each "|" in the logo and website values becomes "/", e.g. "img|a.png"
                        // gives "img/a.png".
                        String pub_logo = jsonObjectReport.getString("piclogo").replace("|",
                                "/");
                        String pub_manager = jsonObjectReport.getString("fullname");
                        String pub_tel = jsonObjectReport.getString("tel");
                        String pub_fax = jsonObjectReport.getString("fax");
                        String pub_email = jsonObjectReport.getString("email");
                        String pub_website = jsonObjectReport.getString("website").replace(
                                "|", "/");
                        String pub_address = jsonObjectReport.getString("address");
                        // Every value is read before any text is set, so a missing key or a
                        // non-integer totalbooks throws into the JSONException catch with only the
                        // loading view hidden.
                        int pub_totalBooks = jsonObjectReport.getInt("totalbooks");

                        // The description arrives as Base64 of UTF-8 text, decoded to bytes here
                        // and to a String below.
                        byte[] data = Base64.decode(pub_descript, android.util.Base64.DEFAULT);
                        String description = null;

                        try {
                            // Every Java platform must support UTF-8, so the catch below does not
                            // fire in practice.
                            description = new String(data, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        // A "-" description is replaced by the placeholder text.
                        if (description == null || description.equals("-")) {

                            descriptionText.setText("متن ثبت نشده است");
                        } else {

                            descriptionText.setText(func.FarsiNum(description) + "\n", true);
                        }

                        // A "-" logo hides the image view; any other value is loaded by Picasso as
                        // a URL and cropped to a circle.
                        if (pub_logo.equals("-"))
                            logo.setVisibility(View.GONE);
                        else
                            Picasso.get().load(pub_logo).
                                    transform(new PicassoCircleTransformation()).
                                    into(logo);

                        // A "-" name leaves the publisher name view as it was.
                        if (!pub_name.equals("-")) {
                            if (type == 1)
                                publisherName.setText(getString(R.string.publication) + " " + pub_name);
                            else if (type == 0) {

                                publisherName.setText(pub_name);
                            }
                        }
                        if (!pub_manager.equals("-"))
                            managerText.setText(getString(R.string.Administrator) + ": " + pub_manager);
                        else
                            managerText.setText("-");
                        if (!pub_tel.equals("-"))
                            phoneText.setText(func.FarsiNum(pub_tel));
                        else
                            phoneText.setText("-");
                        if (!pub_fax.equals("-"))
                            faxText.setText(pub_fax);
                        else
                            faxText.setText("-");
                        if (!pub_email.equals("-"))
                            emailText.setText(pub_email);
                        else
                            emailText.setText("-");
                        if (!pub_website.equals("-"))
                            websiteText.setText(pub_website);
                        else
                            websiteText.setText("-");

                        // The address is Base64-encoded UTF-8 like the description, and "-" likewise
                        // gives "-".
                        byte[] data_address = Base64.decode(pub_address, android.util.Base64.DEFAULT);
                        String address = null;

                        try {
                            address = new String(data_address, "UTF-8");
                        } catch (UnsupportedEncodingException e) {
                            e.printStackTrace();
                        }

                        if (address == null || address.equals("-")) {

                            addressText.setText("-");
                        } else {

                            addressText.setText(func.FarsiNum(address));
                        }

                        // Example: totalbooks 12 gives FarsiNum("12") followed by the book label.
                        booksText.setText(func.FarsiNum("" + pub_totalBooks) + " " + getString(R.string.book));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {

            // Network errors hide the loading view and say so.
            @Override
            public void onErrorResponse(VolleyError error) {

                // The error path hides the loading view whether or not the fragment is resumed.
                loadingLayout.setVisibility(View.GONE);
                Toast.makeText(contextRef.get(), R.string.connectivity_error, Toast.LENGTH_LONG).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() {

                // Posting parameters for the publisher info request
                Map<String, String> params = new HashMap<>();
                params.put("status", "publisherinfo");
                // String concatenation turns a null publisherId into the text "null".
                params.put("publisherid", publisherId + "");

                return params;
            }
        };

        // With caching off, each load goes to the server rather than Volley's response cache.
        strReq.setShouldCache(false);
        // The tag names this request in the shared queue, so it can be found by tag, e.g. for
        // cancelling.
        AppController.getInstance().addToRequestQueue(strReq, "req_get_pub_info");
    }

    /**
     * Same badge rule as the profile screen: zero CartTable rows hide the count, otherwise the row
     * count is shown.
     */
    public final void updateCartCount() {

        List<CartTable> cartList = new Select().from(CartTable.class).execute();

        if (cartList.size() == 0) {

            cartCount.setVisibility(View.GONE);
        } else {

            cartCount.setVisibility(View.VISIBLE);
            cartCount.setText(func.FarsiNum("" + cartList.size()));
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {

            // Defaults to an empty string when the key is missing.
            publisherId = getArguments().getString("publisherId", "");
        }
    }

    @Override
    public void onResume() {

        super.onResume();
        updateCartCount();
        // Set after the badge refresh; from here on a server response may fill the views.
        resumed = true;
    }

    @Override
    public void onPause() {

        super.onPause();

        // A response arriving after this is ignored until the next onResume.
        resumed = false;
    }

    @Override
    public void onAttach(Context context) {

        super.onAttach(context);

        // Runs before onCreate and onCreateView, so every handler above can read contextRef.
        contextRef = new WeakReference<>(context);
    }
}
