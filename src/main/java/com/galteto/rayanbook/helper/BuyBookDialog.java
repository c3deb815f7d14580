/*
 * Shows a purchase dialog with three selectable payment rows (pay from credit, pay on the web, add
 * to basket) and records which one the user taps. Callers fill the title, credit, price and accept
 * listener through the setters before the dialog is first created, because onCreate reads those
 * fields once to bind the views and attach the OK handler. Tapping a row calls highlightItem to
 * recolour all three rows and stores the row's number in currentItem, where the accept listener
 * can read the choice. Cancel only dismisses the dialog.
 */
package com.galteto.rayanbook.helper;

import android.content.Context;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.galteto.rayanbook.R;

import me.grantland.widget.AutofitTextView;

public class BuyBookDialog extends AppCompatDialog {
    public Context context;
    /**
     * Selected option: 0 until the user taps a row, then 1 (credit), 2 (web) or 3 (basket), the
     * same numbers highlightItem takes.
     */
    public int currentItem = 0;
    /**
     * Attached to the OK button only inside onCreate, so it must be set before the dialog is first
     * created; if it is null, OK gets no handler at all.
     */
    public View.OnClickListener acceptListener;

    public RelativeLayout creditLayout, webLayout, basketLayout;
    public TextView creditLabel, webLabel, basketLabel;
    public ImageView creditIcon, webIcon, basketIcon;
    public AutofitTextView titleView, creditView, priceView;

    /**
     * Read only once in onCreate, so calling a setter after the dialog has been created does not
     * refresh the shown text.
     */
    public String title, credit, price;

    public BuyBookDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A window feature has to be requested before content is set, so this must stay ahead of
        // setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.buy_book_dialog);
        titleView = findViewById(R.id.titleTXT);
        creditIcon = findViewById(R.id.creditIcon);
        webIcon = findViewById(R.id.webIcon);
        basketIcon = findViewById(R.id.basketIconDialog);
        creditLabel = findViewById(R.id.payFromCreditTxt1);
        creditView = findViewById(R.id.currentCreditTxt);
        creditLayout = findViewById(R.id.creditLayout);
        webLayout = findViewById(R.id.webLayout);
        webLabel = findViewById(R.id.payFromWebTxt);
        basketLayout = findViewById(R.id.basketLayout);
        basketLabel = findViewById(R.id.addToBasketTxt);
        priceView = findViewById(R.id.priceTxt);

        // Each row tap recolours all three rows and then records the row's number; tapping the
        // same row again just repeats the same colouring.
        creditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightItem(1);
                currentItem = 1;
            }
        });

        webLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightItem(2);
                currentItem = 2;
            }
        });

        basketLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                highlightItem(3);
                currentItem = 3;
            }
        });

        // The dialog never dismisses itself on OK; closing it after acceptance is left to the
        // supplied listener.
        if (acceptListener != null)
            findViewById(R.id.okTXT).setOnClickListener(acceptListener);

        findViewById(R.id.cancelTXT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        titleView.setText(title);
        // String concatenation turns a null credit into the text null, so an unset credit shows up
        // in the label rather than failing.
        creditView.setText("اعتبار فعلی: " + credit + " ریال");
        try {
            priceView.setText("مبلغ قابل پرداخت: " + price + " ریال");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    public void setOnAcceptListener(View.OnClickListener listener) {
        acceptListener = listener;
    }

    public void setPrice(String price) {
        this.price = price;
    }

    // 1 = pay from credit, 2 = pay on the web, 3 = add to basket
    public final void highlightItem(int child) {
        // Each case paints the chosen row's icon and label light_green_900 and sets the other two
        // rows to black_5; any value other than 1 to 3 changes nothing. Example: highlightItem(2)
        // turns webIcon and webLabel green and sets creditView, creditLabel, creditIcon,
        // basketIcon and basketLabel to black_5.
        switch(child) {
            case 1:
                // Only the credit row also recolours its balance text, using the lighter
                // light_green_700.
                creditView.setTextColor(ContextCompat.getColor(context, R.color.light_green_700));
                creditLabel.setTextColor(ContextCompat.getColor(context, R.color.light_green_900));
                // SRC_ATOP tints only the icon's opaque pixels, so the icon keeps its shape and
                // only its colour changes.
                creditIcon.setColorFilter(ContextCompat.getColor(context, R.color.light_green_900), PorterDuff.Mode.SRC_ATOP);
                webIcon.setColorFilter(ContextCompat.getColor(context, R.color.black_5), PorterDuff.Mode.SRC_ATOP);
                webLabel.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                basketIcon.setColorFilter(ContextCompat.getColor(context, R.color.black_5), PorterDuff.Mode.SRC_ATOP);
                basketLabel.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                break;

            case 2:
                creditView.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                creditLabel.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                creditIcon.setColorFilter(ContextCompat.getColor(context, R.color.black_5), PorterDuff.Mode.SRC_ATOP);
                webIcon.setColorFilter(ContextCompat.getColor(context, R.color.light_green_900), PorterDuff.Mode.SRC_ATOP);
                webLabel.setTextColor(ContextCompat.getColor(context, R.color.light_green_900));
                basketIcon.setColorFilter(ContextCompat.getColor(context, R.color.black_5), PorterDuff.Mode.SRC_ATOP);
                basketLabel.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                break;

            case 3:
                creditView.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                creditLabel.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                creditIcon.setColorFilter(ContextCompat.getColor(context, R.color.black_5), PorterDuff.Mode.SRC_ATOP);
                webIcon.setColorFilter(ContextCompat.getColor(context, R.color.black_5), PorterDuff.Mode.SRC_ATOP);
                webLabel.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                basketIcon.setColorFilter(ContextCompat.getColor(context, R.color.light_green_900), PorterDuff.Mode.SRC_ATOP);
                basketLabel.setTextColor(ContextCompat.getColor(context, R.color.light_green_900));
                break;
        }
    }
}
