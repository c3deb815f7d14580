/*
 * Shows the shopping cart kept in the local CartTable, totals it and drives a purchase through
 * POST requests to AppConfig.URL_API. invoicedetail replaces the local cart with the server's
 * copy. checkbasket validates items, prices and postage and returns an invoice id. Payment then
 * goes either through checkout, which pays from the user's credit, or through a directpay URL
 * opened outside the activity. The finalize button walks through address, payment choice and
 * basket verification using basketVerified, addressChosen, checkoutReady and checkoutMode, and
 * calculateTotal clears the verification whenever the cart changes.
 */
package com.galteto.rayanbook.Activities;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ActionMode;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.afollestad.materialdialogs.Theme;
import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.dd.CircularProgressButton;
import com.galteto.rayanbook.Async.AddOrRemoveBasketAsync;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.DBOs.User_Table;
import com.galteto.rayanbook.Interfaces.AddOrRemoveBasketDelegate;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.CartListItem;
import com.galteto.rayanbook.adapter.CartRecyclerAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.app.AppController;
import com.galteto.rayanbook.helper.LoginDialog;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.SyncService;
import com.galteto.rayanbook.helper.addressChooseDialog;
import com.galteto.rayanbook.helper.checkOutDialog;
import com.galteto.rayanbook.helper.paymentChooseDialog;
import com.galteto.rayanbook.helper.safeOpenUrl;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;

import io.github.inflationx.viewpump.ViewPumpContextWrapper;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import pl.droidsonroids.gif.GifImageView;

/**
 * Needs a logged-in session: without one, onCreate only shows the login dialog, and items,
 * adapter, user and the views stay null, so every other method assumes initViews has run.
 */
public class CartActivity extends AppCompatActivity {
    /**
     * Set in onResume and cleared in onPause; the response handlers check it and skip dialogs and
     * view updates while the activity is not in front.
     */
    private boolean activityResumed = false;
    /**
     * In-memory copy of the CartTable rows in table order; server replies address entries by
     * position, so the server item under key "0" maps to items.get(0).
     */
    private List<CartListItem> items;
    private CartRecyclerAdapter adapter;
    private TextView totalText, postText, addressText;
    /**
     * totalPrice holds the shown total as a digit string and is parsed back with Integer.parseInt
     * for the checkout dialog; addressId stays empty until an address is picked and is sent as is;
     * invoiceId comes from checkbasket or the launching intent and is emptied by calculateTotal.
     */
    private String totalPrice, addressTitle, addressId = "", invoiceId;
    /**
     * Prices taken from checkbasket; the server value -1 means absent, and 0 means none is known,
     * which calculateTotal treats as no postage.
     */
    private Integer postPrice = 0, serverTotalPrice = 0;
    private User_Table user;
    private ActionMode actionMode;
    private DecimalFormat priceFormat;
    private ImageView truckImage;
    private LinearLayout emptyCartLayout;
    private FrameLayout loadingLayout;
    private MaterialDialog dialog;
    /**
     * The item-kind flags are set by the finalize click and by the checkbasket params; only
     * hasPhysicalItems is reset there, so hasDigitalItems stays true once set.
     */
    private Boolean basketVerified = false, addressChosen = false, hasPhysicalItems = false, hasDigitalItems = false;
    /**
     * Set true by a successful checkbasket or invoicedetail reply and not reset to false anywhere
     * in this class; while false, the pay actions refetch the invoice instead of paying.
     */
    private boolean checkoutReady = false;
    /**
     * 0 pays from account credit through the checkout request and 1 opens the directpay URL;
     * picked in the payment dialog or defaulted to 1, then overwritten by the server's directpay
     * value.
     */
    private int checkoutMode = 1;
    private SessionManager sessionManager;
    private checkOutDialog checkOutDialog;
    /**
     * Its progress value encodes the state: 0 idle, 50 the indeterminate spinner while checkbasket
     * runs, 100 verified and -1 failed.
     */
    private CircularProgressButton circularProgressButton;

    @Override
    public void attachBaseContext(Context newBase) {
        // Wrapping the base context here, before any view exists, lets ViewPump intercept view
        // inflation for this activity.
        super.attachBaseContext(ViewPumpContextWrapper.wrap(newBase));
    }

    // Re-decodes a response whose UTF-8 bytes were read as ISO-8859-1.
    public static String fixEncoding(String response) {
        try {
            // Turning each char back into one byte with ISO-8859-1 recovers the raw bytes, which
            // are then decoded as UTF-8; calling toString on a null response throws
            // NullPointerException.
            byte[] bytes = response.toString().getBytes("ISO-8859-1");
            response = new String(bytes, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
        return response;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The locale is applied before setContentView so the layout inflates with locale-specific
        // resources; onResume applies it again.
        new mLocale().setLocale(getBaseContext());
        setContentView(R.layout.activity_cart);
        sessionManager = new SessionManager(new WeakReference<>(this));
        // Without a session the cart is never built: initViews is skipped and the login dialog is
        // all that is shown.
        if (!sessionManager.isLoggedIn()) {
            LoginDialog loginDialog = new LoginDialog(CartActivity.this);
            loginDialog.showMyDialog();
        } else {
            initViews(savedInstanceState);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        activityResumed = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        new mLocale().setLocale(getBaseContext());
        activityResumed = true;
    }

    /**
     * Zeroes both server-supplied prices so the next calculateTotal sums only local item prices;
     * the chained assignment sets postPrice and then serverTotalPrice to the same 0.
     */
    public void resetPrices() {
        serverTotalPrice = postPrice = 0;
    }

    /**
     * Physical items (type 0) add Price once per unit and any other type adds digitalPrice once;
     * Price "15000" with Count 2 plus a digital item at "8000" gives 38000, and a known postPrice
     * of 7000 makes 45000. Every price must be an integer string or Integer.parseInt throws
     * NumberFormatException, and the Integer sum wraps silently past 2,147,483,647.
     */
    public int calculateTotal() {
        int i;
        Integer price = 0;
        for (i = 0; i < items.size(); i++)
            if (items.get(i).type == 0) {
                for (int j = 0; j < items.get(i).Count; j++)
                    price += Integer.parseInt(items.get(i).Price);
            } else {
                price += Integer.parseInt(items.get(i).digitalPrice);
            }
        if (postPrice != 0)
            price += postPrice;
        totalPrice = price.toString();
        // Any recomputation means the cart may differ from what the server checked, so
        // verification, invoice id and button state are cleared and the next finalize press runs
        // checkbasket again.
        basketVerified = false;
        invoiceId = "";
        // priceFormat groups by threes with commas, so 45000 becomes 45,000 before FarsiNum is
        // applied.
        totalText.setText(func.FarsiNum(priceFormat.format(price)) + " ريال");
        circularProgressButton.setProgress(0);
        // The postage line belongs to the last verified basket, so it is hidden along with the
        // verification.
        if (postText.getVisibility() == View.VISIBLE) {
            postText.setVisibility(View.GONE);
        }
        return price;
    }

    /**
     * Same sum as calculateTotal, but in a long and without touching any field or view, so it
     * leaves the verification intact; each item price is still parsed as an int.
     */
    public long calculateTotalPlain() {
        long price = 0;
        for (int i = 0; i < items.size(); i++)
            if (items.get(i).type == 0) {
                for (int j = 0; j < items.get(i).Count; j++)
                    price += Integer.parseInt(items.get(i).Price);
            } else {
                price += Integer.parseInt(items.get(i).digitalPrice);
            }
        if (postPrice != 0)
            price += postPrice;
        return price;
    }

    private void initViews(Bundle savedInstanceState) {
        // Grouping and separator are set explicitly, so 1234567 always formats as 1,234,567
        // whatever the default locale's symbols are.
        priceFormat = new DecimalFormat();
        DecimalFormatSymbols dfs = new DecimalFormatSymbols();
        dfs.setGroupingSeparator(',');
        priceFormat.setGroupingSize(3);
        priceFormat.setGroupingUsed(true);
        priceFormat.setDecimalFormatSymbols(dfs);
        addressText = findViewById(R.id.addressTXT);
        postText = findViewById(R.id.postTxt);
        // Takes the single stored user row; its token is sent with every request and its credit is
        // parsed for the payment dialogs, so the row must exist.
        user = new Select().from(User_Table.class).executeSingle();
        totalText = findViewById(R.id.totalTxt);
        items = new ArrayList<>();
        List<CartTable> bookBasket = new Select().from(CartTable.class).execute();
        // Each row becomes a list item with an empty error string, which checkbasket later fills
        // with the server's per-item status.
        for (int i = 0; i < bookBasket.size(); i++)
            items.add(new CartListItem(bookBasket.get(i).Bookid, bookBasket.get(i).digitalBookid, bookBasket.get(i).type, bookBasket.get(i).title, bookBasket.get(i).coverUrl, bookBasket.get(i).price, bookBasket.get(i).digitalprice, bookBasket.get(i).Count, "", bookBasket.get(i).Key));


        loadingLayout = (FrameLayout) findViewById(R.id.cart_loading_layout);
        truckImage = (ImageView) findViewById(R.id.truck);
        circularProgressButton = (CircularProgressButton) findViewById(R.id.finializeBtn);
        // Indeterminate mode makes any progress between 1 and 99, here 50, show a spinner rather
        // than a partial bar.
        circularProgressButton.setIndeterminateProgressMode(true);
        circularProgressButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Rebinds every row first so statuses written by earlier replies are drawn.
                adapter.notifyDataSetChanged();
                // These flags decide whether an address is needed and which label the success
                // button gets after checkout.
                for (CartListItem item : items) {
                    if (item.type == 0) {
                        hasPhysicalItems = true;
                    } else if (item.type == 1) {
                        hasDigitalItems = true;
                    }
                }
                // With a verified basket the press goes to payment: mode 0 asks for confirmation
                // in the checkout dialog, and mode 1 goes straight on; if checkoutReady is false
                // the invoice is refetched first, and an empty invoiceId makes the press do
                // nothing.
                if (basketVerified) {
                    if (checkoutMode == 0) {
                        // Full-screen dialog on a transparent window showing the total and the
                        // user's credit; totalPrice and user.credit must be integer strings or
                        // parseInt throws.
                        checkOutDialog = new checkOutDialog(CartActivity.this, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
                        WindowManager.LayoutParams wmlp = checkOutDialog.getWindow().getAttributes();

                        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        wmlp.gravity = Gravity.CENTER;
                        wmlp.verticalMargin = 0;
                        wmlp.horizontalMargin = 0;
                        checkOutDialog.setPriceAndCredit(func.FarsiNum(priceFormat.format(Integer.parseInt(totalPrice))) + " ريال", func.FarsiNum(priceFormat.format(Integer.parseInt(user.credit))) + " ريال");
                        checkOutDialog.setOnAcceptListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (checkoutReady) {
                                    // Paying also needs a non-empty invoice id; the dialog's
                                    // button only switches to progress once the checkout request
                                    // is queued.
                                    if (!invoiceId.equals("")) {
                                        checkout();
                                        checkOutDialog.setBtnProgress();
                                    }
                                } else {
                                    fetchInvoiceDetail();
                                }
                            }
                        });
                        checkOutDialog.getWindow().setAttributes(wmlp);
                        checkOutDialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        checkOutDialog.show();
                    } else if (checkoutMode == 1) {
                        if (checkoutReady) {
                            if (!invoiceId.equals("")) {
                                checkout();
                            }
                        } else {
                            fetchInvoiceDetail();
                        }
                    }
                } else {
                    // Unverified path: a physical item needs a delivery address first, and the
                    // address dialog's accept listener itself continues with payment choice and
                    // checkBasket, so this press ends here.
                    if (hasPhysicalItems) {
                        if (!addressChosen) {
                            showAddressDialog();
                            return;
                        }
                    }
                    if (items.size() > 0) {
                        // With e-books enabled the user picks the mode: item 1 gives credit
                        // payment (mode 0) and item 2 direct payment (mode 1), and any other
                        // selection leaves the dialog open. Without e-books mode 1 is used at
                        // once.
                        if (sessionManager.getEbookEnabled()) {
                            final paymentChooseDialog dialog = new paymentChooseDialog(CartActivity.this, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
                            WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                            wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                            wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                            wmlp.gravity = Gravity.CENTER;
                            wmlp.verticalMargin = 0;
                            wmlp.horizontalMargin = 0;
                            dialog.setCredit(priceFormat.format(Integer.parseInt(user.credit)));
                            dialog.setOnAcceptListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    switch (dialog.currentItem) {
                                        case 1:
                                            checkoutMode = 0;
                                            checkBasket();
                                            dialog.dismiss();
                                            break;
                                        case 2:
                                            checkoutMode = 1;
                                            checkBasket();
                                            dialog.dismiss();
                                            break;
                                    }
                                }
                            });
                            dialog.getWindow().setAttributes(wmlp);
                            dialog.getWindow().setBackgroundDrawable(
                                    new ColorDrawable(Color.TRANSPARENT));
                            dialog.show();
                        } else {
                            checkoutMode = 1;
                            checkBasket();
                        }
                    } else {
                        // An empty cart never reaches checkBasket, whose parameter building needs
                        // at least one item.
                        Toast.makeText(getApplicationContext(), R.string.empty_basket, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });


        RecyclerView bookList = (RecyclerView) findViewById(R.id.cartRecycler);
        emptyCartLayout = (LinearLayout) findViewById(R.id.emptyCartLayout);
        // Shown here only for an empty stored cart; fetchInvoiceDetail hides it again once items
        // arrive.
        if (items.size() < 1) {
            emptyCartLayout.setVisibility(View.VISIBLE);
        }
        LinearLayoutManager llm = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        adapter = new CartRecyclerAdapter(items, this);
        bookList.setAdapter(adapter);
        ((SimpleItemAnimator) bookList.getItemAnimator()).setSupportsChangeAnimations(false);
        bookList.setLayoutManager(llm);
        // Blocking progress dialog used by checkout; back and outside touches cannot close it, so
        // only code dismisses it.
        dialog = new MaterialDialog.Builder(this)
                .content(R.string.connecting)
                .cancelable(false)
                .autoDismiss(false)
                .progress(true, 0).theme(Theme.LIGHT).canceledOnTouchOutside(false)
                .build();
        // calculateTotal empties invoiceId, so it must run before the intent's invoice id is
        // copied in.
        calculateTotal();
        // A launch carrying an invoice id skips verification and pays it from credit at once;
        // otherwise the cart is resynchronised with the server's invoice.
        if (getIntent().getStringExtra("invoiceid") != null && !getIntent().getStringExtra("invoiceid").equals("")) {
            invoiceId = getIntent().getStringExtra("invoiceid");
            checkoutMode = 0;
            checkout();
        } else
            fetchInvoiceDetail();

    }

    /**
     * Accepting with no selection shakes the button and shows a hint. A selection records the
     * address and shows it with the truck icon, both of which reopen this picker when tapped, then
     * continues with the same payment choice as the finalize button.
     */
    private void showAddressDialog() {
        addressChooseDialog dialog = new addressChooseDialog(new WeakReference<>(CartActivity.this), android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();

        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
        wmlp.gravity = Gravity.CENTER;
        wmlp.verticalMargin = 0;
        wmlp.horizontalMargin = 0;
        // Final copy so the anonymous listener can reach the dialog.
        final addressChooseDialog finalDialog = dialog;
        dialog.setOnAcceptListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (finalDialog.getSelectedAddressId().equals("")) {
                    finalDialog.shakeButton();
                    Toast.makeText(CartActivity.this, "لطفا آدرس مورد نظر را لمس کنید تا انتخاب شود و یا از طریق دکمه + یک آدرس جدید اضافه کنید", Toast.LENGTH_LONG).show();
                } else {
                    // addressChosen lets later finalize presses skip the picker, and addressId is
                    // what checkbasket sends.
                    addressChosen = true;
                    addressTitle = finalDialog.getSelectedAddressTitle();
                    addressId = finalDialog.getSelectedAddressId();
                    addressText.setVisibility(View.VISIBLE);
                    addressText.setText(func.FarsiNum(addressTitle));
                    View.OnClickListener onClickListener = new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            showAddressDialog();
                        }
                    };
                    truckImage.setVisibility(View.VISIBLE);
                    truckImage.setOnClickListener(onClickListener);
                    addressText.setOnClickListener(onClickListener);
                    finalDialog.dismiss();
                    // Same payment choice as in the finalize button: item 1 gives mode 0 and item
                    // 2 mode 1, each followed by checkBasket.
                    if (sessionManager.getEbookEnabled()) {
                        final paymentChooseDialog dialog = new paymentChooseDialog(CartActivity.this, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
                        WindowManager.LayoutParams wmlp = dialog.getWindow().getAttributes();
                        wmlp.width = WindowManager.LayoutParams.MATCH_PARENT;
                        wmlp.height = WindowManager.LayoutParams.MATCH_PARENT;
                        wmlp.gravity = Gravity.CENTER;
                        wmlp.verticalMargin = 0;
                        wmlp.horizontalMargin = 0;
                        dialog.setCredit(priceFormat.format(Integer.parseInt(user.credit)));
                        dialog.setOnAcceptListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                switch (dialog.currentItem) {
                                    case 1:
                                        checkoutMode = 0;
                                        checkBasket();
                                        dialog.dismiss();
                                        break;
                                    case 2:
                                        checkoutMode = 1;
                                        checkBasket();
                                        dialog.dismiss();
                                        break;
                                }
                            }
                        });
                        dialog.getWindow().setAttributes(wmlp);
                        dialog.getWindow().setBackgroundDrawable(
                                new ColorDrawable(Color.TRANSPARENT));
                        dialog.show();
                    } else {
                        checkoutMode = 1;
                        checkBasket();
                    }
                }
            }
        });
        dialog.getWindow().setAttributes(wmlp);
        dialog.getWindow().setBackgroundDrawable(
                new ColorDrawable(Color.TRANSPARENT));
        dialog.show();
    }

    /**
     * Asks the server to validate and price the cart; a successful reply marks the basket verified
     * and fills invoiceId, per-item status and postage, so the next finalize press pays. Must only
     * be called with a non-empty items list.
     */
    private void checkBasket() {
        // 50 shows the spinner until a reply or an error sets the button again.
        circularProgressButton.setProgress(50);
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_API, new Response.Listener<String>() {

            @Override
            public void onResponse(String response) {
                // Decoding happens before the activity check; while paused nothing else is done,
                // so the button keeps spinning.
                response = fixEncoding(response);

                if (activityResumed) {

                    try {
                        JSONObject jObj = new JSONObject(response);
                        JSONObject report = jObj.getJSONObject("report");
                        String summery = report.optString("summary");
                        String summeryinfo = report.optString("summaryinfo");
                        String message = report.optString("message");
                        invoiceId = report.optString("invoiceid");
                        // getInt throws when directpay is missing, which skips all later handling
                        // through the JSONException catch and leaves the button spinning;
                        // otherwise the server's value replaces the mode the user picked.
                        checkoutMode = report.getInt("directpay");
                        // -1 marks a missing total or postage for the checks below.
                        serverTotalPrice = report.optInt("totalprice", -1);

                        String totalWeight = report.optString("totalweight", "");
                        postPrice = report.optInt("postprice", -1);
                        if (summery.equals("ok")) {
                            checkoutReady = true;
                            // Statuses are matched by position, so the reply must list items under
                            // keys "0", "1" and so on in request order, no more than the local
                            // list holds.
                            JSONObject items = report.getJSONObject("items");
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.getJSONObject("" + i);
                                CartActivity.this.items.get(i).error = item.optString("status");
                                adapter.notifyItemChanged(i);
                            }
                            // basketVerified stays true until calculateTotal runs again, which
                            // happens after a removal or a fresh invoicedetail.
                            basketVerified = true;
                            circularProgressButton.setProgress(100);
                            if (postPrice != -1) {
                                postText.setVisibility(View.VISIBLE);
                                postText.setText("هزینه ارسال: " + func.FarsiNum(priceFormat.format(postPrice)) + " ريال (" + func.FarsiNum(totalWeight) + " گرم)");
                            } else {
                                postText.setVisibility(View.GONE);
                            }
                            // Only when both are known does the server's figure replace the local
                            // total; serverTotalPrice 23000 and postPrice 7000 show 30,000 and set
                            // totalPrice to "30000", which the checkout dialog parses later.
                            if (serverTotalPrice != -1 && postPrice != -1) {
                                totalText.setText("مجموع: " + func.FarsiNum(priceFormat.format(serverTotalPrice + postPrice)) + " ریال");
                                totalPrice = "" + (serverTotalPrice + postPrice);
                            }
                        } else if (summery.equals("error")) {
                            circularProgressButton.setProgress(-1);
                            // An invalid token deletes the stored user, clears the login flag and
                            // opens MainActivity at position 0.
                            if (summeryinfo.equals("invalidtoken")) {
                                new Delete().from(User_Table.class).execute();
                                sessionManager.setLogin(false);
                                startActivity(new Intent(CartActivity.this, MainActivity.class).putExtra("position", 0));
                            } else if (summeryinfo.equals("lowcredit")) {
                                // Not enough credit: the positive button opens SimpleActivity with
                                // the packages view.
                                new MaterialDialog.Builder(CartActivity.this)
                                        .content(message)
                                        .contentGravity(GravityEnum.CENTER)
                                        .negativeText("بیخیال!")
                                        .positiveText("افزایش اعتبار")
                                        .theme(Theme.LIGHT)
                                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                                            @Override
                                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                                startActivity(new Intent(CartActivity.this, SimpleActivity.class).putExtra("wts", AppConfig.SHOW_PACKAGES));
                                            }
                                        })
                                        .btnSelector(R.drawable.md_btn_selector_custom, DialogAction.POSITIVE)
                                        .negativeColor(ContextCompat.getColor(CartActivity.this, R.color.lightgray))
                                        .positiveColor(ContextCompat.getColor(CartActivity.this, R.color.white))
                                        .show();
                            } else if (summeryinfo.equals("itemerror")) {
                                // The server sends current prices, which overwrite digitalPrice or
                                // Price by item type; basketVerified stays false, so the next
                                // press resends checkbasket with these prices.
                                JSONObject items = report.getJSONObject("items");
                                for (int i = 0; i < items.length(); i++) {
                                    JSONObject item = items.getJSONObject("" + i);
                                    CartActivity.this.items.get(i).error = item.optString("status");
                                    if (CartActivity.this.items.get(i).type == 1) {
                                        CartActivity.this.items.get(i).digitalPrice = item.optString("price");
                                    } else if (CartActivity.this.items.get(i).type == 0) {
                                        CartActivity.this.items.get(i).Price = item.optString("price");
                                    }
                                    adapter.notifyItemChanged(i);
                                }
                                circularProgressButton.setProgress(-1);
                            } else {
                                new MaterialDialog.Builder(CartActivity.this)
                                        .content(message)
                                        .contentGravity(GravityEnum.CENTER)
                                        .negativeText("خب!")
                                        .theme(Theme.LIGHT)
                                        .negativeColor(ContextCompat.getColor(CartActivity.this, R.color.colorPrimaryDark))
                                        .show();
                                circularProgressButton.setProgress(-1);
                            }
                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed request returns the button to idle so the user can press again.
                if (activityResumed) {
                    circularProgressButton.setProgress(0);
                    Toast.makeText(CartActivity.this, "خطا در برقراری ارتباط!", Toast.LENGTH_LONG).show();
                }
            }
        }) {

            @Override
            public Map<String, String> getParams() {
                // Volley calls getParams when it builds the request body, so items, addressId and
                // checkoutMode are read as they are at send time; hasPhysicalItems is reset and
                // recomputed here.
                hasPhysicalItems = false;
                Map<String, String> params = new HashMap<String, String>();
                String ei = "";
                String eib = "";
                String eiCount = "";
                String eiprice = "";
                // Each list gets a '-' before every item; a physical book 12 with Count 2 at 15000
                // and a digital book 40 at 8000 give bookids "12-40", isdigital "0-1", q "2-1" and
                // price "15000-8000" once the leading dash is dropped.
                for (CartListItem myBook : items) {
                    ei += "-" + myBook.Bookid;
                    eib += "-" + myBook.type;
                    eiCount += "-" + myBook.Count;
                    if (myBook.type == 0) {
                        eiprice += "-" + myBook.Price;
                        hasPhysicalItems = true;
                    } else if (myBook.type == 1) {
                        eiprice += "-" + myBook.digitalPrice;
                        hasDigitalItems = true;
                    }
                }
                try {
                    Double totalPrice = 0.0;
                    for (CartListItem myBook : items) {
                        Double price;
                        if (myBook.type == 1) {
                            price = Double.parseDouble(myBook.digitalBookid);
                        } else {
                            price = Double.parseDouble(myBook.Price);
                        }
                        totalPrice += price;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // substring(1) drops the leading dash; on an empty cart it would throw
                // StringIndexOutOfBoundsException, hence the non-empty precondition.
                ei = ei.substring(1);
                eib = eib.substring(1);
                eiCount = eiCount.substring(1);
                eiprice = eiprice.substring(1);
                params.put("status", "checkbasket");
                params.put("bookids", ei);
                params.put("isdigital", eib);
                params.put("q", eiCount);
                params.put("price", eiprice);
                params.put("token", user.token);
                // Empty when no address was chosen, as for a cart of e-books only.
                params.put("addressid", addressId);
                // Tells the server which payment path was chosen; its reply's directpay value then
                // sets checkoutMode.
                params.put("directpay", "" + checkoutMode);

                return params;
            }
        };
        // 15 second timeout; a negative retry count leaves DefaultRetryPolicy no retry attempt, so
        // a timed-out checkbasket reports an error instead of being resent.
        strReq.setRetryPolicy(new DefaultRetryPolicy(15000,
                -1,
                0f));
        AppController.getInstance().addToRequestQueue(strReq, "req_checkbasket");

    }

    /**
     * Replaces the local cart with the server's invoice: on success all CartTable rows are deleted
     * and rebuilt from the reply, the list is reloaded if the activity is in front, and the total
     * is recomputed. Runs at start-up and whenever a pay action finds checkoutReady false.
     */
    private void fetchInvoiceDetail() {
        StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_API, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    // Any exception here, including a missing report object, ends in the generic
                    // error toast.
                    response = func.fixEncoding(response);
                    JSONObject jsonObject = new JSONObject(response);
                    JSONObject report = jsonObject.optJSONObject("report");
                    if (report.optString("summary", "").equals("error") && report.optString("summaryinfo", "").equals("invalidtoken")) {
                        new Delete().from(User_Table.class).execute();
                        sessionManager.setLogin(false);
                        startActivity(new Intent(CartActivity.this, MainActivity.class).putExtra("position", 0));
                        return;
                    } else if (report.optString("summary", "").equals("ok")) {
                        checkoutReady = true;
                        // The raw report is kept in the session as the current basket.
                        sessionManager.setCurrentBasketJson(report.toString());
                        JSONObject items = report.optJSONObject("items");
                        // An empty or missing items object leaves the local table untouched, so
                        // the old cart stays.
                        if (items != null && items.length() > 0) {
                            new Delete().from(CartTable.class).execute();
                            for (int i = 0; i < items.length(); i++) {
                                JSONObject item = items.optJSONObject("" + i);
                                CartTable cartTable = new CartTable();
                                cartTable.Bookid = item.optString("bookid", "");
                                cartTable.Count = item.optInt("amount", 0);
                                // Cover paths arrive with '|' in place of '/' and get a fill size
                                // parameter appended.
                                cartTable.coverUrl = item.optString("cover").replace("|", "/") + "&fillit=220x309";
                                cartTable.digitalBookid = item.optString("digitalbookid", "");
                                // Both price fields take the same server price, so calculateTotal
                                // finds it whichever type the row has.
                                cartTable.price = item.optString("price", "");
                                cartTable.digitalprice = item.optString("price", "");
                                cartTable.title = item.optString("bookinfo");
                                // A new random Key identifies the row for deleteCardItemMinus and
                                // removeCartItem.
                                cartTable.Key = func.generateRandomNumber();
                                // Only a type of exactly "1" marks a digital item; anything else,
                                // including a missing type, is physical.
                                if (item.optString("type", "isdigital").equals("1")) {
                                    cartTable.type = 1;
                                } else {
                                    cartTable.type = 0;
                                }
                                cartTable.save();
                            }
                        }
                        // The table is rewritten even when paused, but the list and adapter are
                        // reloaded only while in front.
                        if (activityResumed) {
                            CartActivity.this.items.clear();
                            List<CartTable> bookBasket = new Select().from(CartTable.class).execute();
                            for (int i = 0; i < bookBasket.size(); i++)
                                CartActivity.this.items.add(new CartListItem(bookBasket.get(i).Bookid, bookBasket.get(i).digitalBookid, bookBasket.get(i).type, bookBasket.get(i).title, bookBasket.get(i).coverUrl, bookBasket.get(i).price, bookBasket.get(i).digitalprice, bookBasket.get(i).Count, "", bookBasket.get(i).Key));
                            adapter.notifyDataSetChanged();
                            if (CartActivity.this.items.size() > 0)
                                emptyCartLayout.setVisibility(View.GONE);
                        }
                        // Runs in both cases, clearing any earlier verification and invoice id
                        // even though checkoutReady was just set.
                        calculateTotal();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(CartActivity.this, "خطا", Toast.LENGTH_SHORT).show();
                }
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure only shows a toast; the local cart stays as it was.
                Toast.makeText(CartActivity.this, "خطا در برقراری ارتباط", Toast.LENGTH_SHORT).show();
            }
        }) {

            @Override
            public Map<String, String> getParams() throws AuthFailureError {
                HashMap<String, String> map = new HashMap<>();
                map.put("status", "invoicedetail");
                map.put("token", user.token);
                return map;
            }
        };

        // Unlike checkbasket and checkout, this read uses a 20 second timeout with Volley's
        // default retry count and backoff.
        strReq.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        AppController.getInstance().addToRequestQueue(strReq, "req_get_invoice_detail");
    }

    /**
     * Mode 0 posts checkout for invoiceId and, on success, shows the success overlay, clears the
     * cart table and starts SyncService; mode 1 hands the invoice to the directpay URL and closes
     * the activity. Any other mode does nothing.
     */
    private void checkout() {
        if (checkoutMode == 0) {
            // The blocking dialog appears only when a checkout dialog exists and is not open;
            // while it is open, its own button progress covers the wait.
            if (checkOutDialog != null && !checkOutDialog.isShowing())
                dialog.show();
            StringRequest strReq = new StringRequest(Request.Method.POST, AppConfig.URL_API, new Response.Listener<String>() {

                @Override
                public void onResponse(String response) {
                    // Both dialogs close on any reply before it is parsed.
                    if (dialog != null && dialog.isShowing())
                        dialog.dismiss();
                    if (checkOutDialog != null && checkOutDialog.isShowing())
                        checkOutDialog.dismiss();
                    response = fixEncoding(response);
                    try {
                        JSONObject jObj = new JSONObject(response);
                        JSONObject report = jObj.getJSONObject("report");
                        String summery = report.optString("summary");
                        String summeryinfo = report.optString("summaryinfo");
                        String message = report.optString("message");
                        String newCredit = report.optString("newcreditbalance");
                        if (summery.equals("ok")) {
                            // While paused the success reply is dropped entirely: no overlay is
                            // shown and the cart table is not cleared.
                            if (!activityResumed)
                                return;
                            final FrameLayout checkoutDialogLayout = (FrameLayout) findViewById(R.id.successFrame);
                            checkoutDialogLayout.setVisibility(View.VISIBLE);
                            // Consuming every touch keeps the list and buttons under the overlay
                            // from reacting.
                            checkoutDialogLayout.setOnTouchListener(new View.OnTouchListener() {
                                @Override
                                public boolean onTouch(View v, MotionEvent event) {
                                    return true;
                                }
                            });
                            final GifImageView bikeGif = (GifImageView) findViewById(R.id.bikeGif);
                            final TextView peigiriCode = (TextView) findViewById(R.id.peigiriTxt);
                            final TextView newCreditText = (TextView) findViewById(R.id.newCreditTextDialog);
                            final TextView goToMyBooks = (TextView) findViewById(R.id.goToMyBooks);
                            newCreditText.setText("اعتبار شما : " + func.FarsiNum(newCredit) + " ريال");
                            peigiriCode.setText("کد پیگیری : " + invoiceId);
                            // Tapping the tracking code copies it, with a prefix, to the
                            // clipboard.
                            peigiriCode.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    copyToClipboard(CartActivity.this, "کد پیگیری خرید از نمونه کتاب: " + invoiceId);
                                }
                            });
                            bikeGif.setVisibility(View.VISIBLE);
                            // Both branches open MainActivity at position 4 and finish; only the
                            // button label depends on hasDigitalItems.
                            if (!hasDigitalItems) {
                                goToMyBooks.setVisibility(View.VISIBLE);
                                goToMyBooks.setText("تایید");
                                goToMyBooks.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(CartActivity.this, MainActivity.class).putExtra("position", 4));
                                        finish();
                                    }
                                });
                            } else {
                                goToMyBooks.setVisibility(View.VISIBLE);
                                goToMyBooks.setText("کتاب های من");
                                goToMyBooks.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        startActivity(new Intent(CartActivity.this, MainActivity.class).putExtra("position", 4));
                                        finish();
                                    }
                                });
                            }
                            try {
                                Double totalPrice = 0.0;
                                for (CartListItem cartListItem : items) {
                                    Double price;
                                    if (cartListItem.type == 1) {
                                        price = Double.parseDouble(cartListItem.digitalBookid);
                                    } else {
                                        price = Double.parseDouble(cartListItem.Price);
                                    }
                                    totalPrice += price;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }
                            // After a paid invoice the stored cart is emptied, and a sync is
                            // flagged and started.
                            new Delete().from(CartTable.class).execute();
                            sessionManager.setIsSyncing(true);
                            CartActivity.this.startService(new Intent(CartActivity.this, SyncService.class));
                        } else if (summery.equals("error")) {
                            if (summeryinfo.equals("invalidtoken")) {
                                new Delete().from(User_Table.class).execute();
                                sessionManager.setLogin(false);
                                startActivity(new Intent(CartActivity.this, MainActivity.class).putExtra("position", 0));
                                return;
                            } else {
                                // Server errors are shown only while in front; invalidtoken above
                                // logs out as in checkBasket.
                                if (activityResumed)
                                    new MaterialDialog.Builder(CartActivity.this)
                                            .content(message)
                                            .contentGravity(GravityEnum.CENTER)
                                            .negativeText("خب!")
                                            .theme(Theme.LIGHT)
                                            .negativeColor(ContextCompat.getColor(CartActivity.this, R.color.colorPrimaryDark))
                                            .show();
                                return;
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    if (activityResumed) {
                        if (dialog != null && dialog.isShowing())
                            dialog.dismiss();
                        if (checkOutDialog != null && checkOutDialog.isShowing())
                            checkOutDialog.dismiss();
                        // A connection failure closes any open dialog and shows a dialog with the
                        // R.string.connecting text.
                        new MaterialDialog.Builder(CartActivity.this)
                                .content(getString(R.string.connecting))
                                .contentGravity(GravityEnum.CENTER)
                                .negativeText("خب!")
                                .negativeColor(ContextCompat.getColor(CartActivity.this, R.color.black_85))
                                .show();
                    }
                }
            }) {

                @Override
                public Map<String, String> getParams() {
                    Map<String, String> params = new HashMap<String, String>();
                    params.put("status", "checkout");
                    params.put("token", user.token);
                    params.put("invoiceid", invoiceId);
                    return params;
                }
            };
            // No retries, so Volley never resends a checkout that timed out.
            strReq.setRetryPolicy(new DefaultRetryPolicy(15000,
                    -1,
                    0f));
            AppController.getInstance().addToRequestQueue(strReq, "req_checkout");
        } else if (checkoutMode == 1) {
            // With no invoice id nothing happens; otherwise token and invoice id go in the query
            // string, and the URL is opened through safeOpenUrl before the activity finishes.
            if (!invoiceId.equals("")) {
                String url = AppConfig.URL_API + "?status=directpay&token=" + user.token + "&invoiceid=" + invoiceId;
                new safeOpenUrl(CartActivity.this).openUrl(url);
                finish();
            }
        }
    }

    /**
     * Removes the cart row with the given Key: AddOrRemoveBasketAsync updates the server basket,
     * and the row is removed locally on success or on a server error but kept on a connection
     * error. An unknown key does nothing.
     */
    public void deleteCardItemMinus(final int key) {
        final CartTable cartTable = new Select()
                .from(CartTable.class)
                .where("Key = ?", key)
                .executeSingle();
        if (cartTable != null) {
            final String id;
            final int type;
            // The last argument is the row's price string, digitalprice for digital rows and price
            // otherwise, passed with the matching type.
            if (cartTable.type == 1) {
                id = cartTable.digitalprice;
                type = 1;
            } else {
                id = cartTable.price;
                type = 0;
            }
            // The loading overlay stays until one of the three callbacks hides it.
            loadingLayout.setVisibility(View.VISIBLE);
            AddOrRemoveBasketAsync addBookAsync = new AddOrRemoveBasketAsync(sessionManager, new AddOrRemoveBasketDelegate() {
                @Override
                public void onSuccess() {
                    loadingLayout.setVisibility(View.GONE);
                    removeCartItem(cartTable, key);
                }

                @Override
                public void onConnectionError() {
                    loadingLayout.setVisibility(View.GONE);
                    Toast.makeText(CartActivity.this, "خطا در برقراری ارتباط", Toast.LENGTH_SHORT).show();
                }

                @Override
                public void onError() {
                    loadingLayout.setVisibility(View.GONE);
                    removeCartItem(cartTable, key);
                }
            }, 0, cartTable.Bookid, type, id);
            addBookAsync.execute();
        }
    }

    /**
     * Deletes the row, drops the matching list entry and recomputes the total from local prices.
     */
    private void removeCartItem(CartTable cartTable, int key) {
        cartTable.delete();
        int postionNumber = -1;
        // There is no break, so if two entries share a Key the last one is removed; a Key not in
        // the list leaves it unchanged.
        for (int i = 0; i < items.size(); i++) {
            if (key == (items.get(i).Key)) {
                postionNumber = i;
            }
        }
        if (postionNumber != -1) {
            items.remove(postionNumber);
        }
        adapter.notifyDataSetChanged();
        // If actionMode is null the resulting exception is caught and printed, and removal goes
        // on.
        try {
            actionMode.finish();
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (items.size() < 1) {
            emptyCartLayout.setVisibility(View.VISIBLE);
        }
        // Server postage and total no longer match the changed cart, so both are zeroed before
        // calculateTotal, which also clears the verification.
        postPrice = 0;
        serverTotalPrice = 0;

        calculateTotal();

    }

    /**
     * Puts the text on the system clipboard as a labelled plain-text clip, replacing whatever was
     * there, and confirms with a toast.
     */
    private void copyToClipboard(Context context, String text) {
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) context
                .getSystemService(Context.CLIPBOARD_SERVICE);
        android.content.ClipData clip = android.content.ClipData
                .newPlainText("کد پیگیری", text);
        clipboard.setPrimaryClip(clip);
        Toast.makeText(
                getApplicationContext(),
                "کد پیگیری کپی شد",
                Toast.LENGTH_SHORT).show();
    }
}
