/*
 * Shows a dialog offering two ways to pay, from the current credit or on the web, and tracks which
 * one the user tapped. Tapping a row recolours both rows through selectItem and records the choice
 * in currentItem, which the caller can read from its accept listener. setCredit and
 * setOnAcceptListener must be called before the dialog is first shown, because onCreate reads them
 * once.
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

public class paymentChooseDialog extends AppCompatDialog {
    public Context context;
    public View.OnClickListener acceptListener;
    public ImageView creditIcon;
    public ImageView webIcon;
    public TextView payFromCreditText;
    public AutofitTextView currentCreditText;
    public RelativeLayout creditLayout;
    public RelativeLayout webLayout;
    public TextView payFromWebText;
    public String credit;
    /**
     * 0 means no choice yet, 1 means credit and 2 means web. Only the two row click handlers
     * change it.
     */
    public int currentItem = 0;

    public paymentChooseDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.payment_choose_diaog);

        creditIcon = (ImageView) findViewById(R.id.creditIcon);
        webIcon = (ImageView) findViewById(R.id.webIcon);
        payFromCreditText = (TextView) findViewById(R.id.payFromCreditTxt1);
        currentCreditText = (AutofitTextView) findViewById(R.id.currentCreditTxt);
        creditLayout = (RelativeLayout) findViewById(R.id.creditLayout);
        webLayout = (RelativeLayout) findViewById(R.id.webLayout);
        payFromWebText = (TextView) findViewById(R.id.payFromWebTxt);

        creditLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The views are recoloured first and the choice is recorded after. The web row's
                // handler follows the same pattern with 2.
                selectItem(1);
                currentItem = 1;
            }
        });

        webLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(2);
                currentItem = 2;
            }
        });

        // The credit string is shown with a fixed currency suffix after a space, so
        // setCredit("5000") displays "5000" followed by that suffix.
        currentCreditText.setText(credit + " ریال");

        // The listener is attached only if it was set before onCreate; setting it afterwards
        // leaves the OK text without a handler.
        if (acceptListener != null)
            findViewById(R.id.okTXT).setOnClickListener(acceptListener);
        findViewById(R.id.cancelTXT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    public void setOnAcceptListener(View.OnClickListener l) {
        acceptListener = l;
    }

    public void setCredit(String credit) {
        this.credit = credit;
    }

    // method to set select or deselect the whole item selection views
    // for example set normal credit image and set highlighted credit image.
    public final void selectItem(int item) {
        // Case 1 colours the credit text, amount and icon with the light_green colours and turns
        // the web icon and text to black_5. Case 2 does the reverse and also greys the credit
        // amount. Any other number matches no case and leaves every view unchanged. The views are
        // assigned in onCreate, so this works only after the dialog has been shown.
        switch (item) {
            case 1:
                payFromCreditText.setTextColor(ContextCompat.getColor(context, R.color.light_green_900));
                currentCreditText.setTextColor(ContextCompat.getColor(context, R.color.light_green_800));
                creditIcon.setColorFilter(ContextCompat.getColor(context, R.color.light_green_900), PorterDuff.Mode.SRC_ATOP);
                webIcon.setColorFilter(ContextCompat.getColor(context, R.color.black_5), PorterDuff.Mode.SRC_ATOP);
                payFromWebText.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                break;
            case 2:
                payFromCreditText.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                currentCreditText.setTextColor(ContextCompat.getColor(context, R.color.black_5));
                creditIcon.setColorFilter(ContextCompat.getColor(context, R.color.black_5), PorterDuff.Mode.SRC_ATOP);
                webIcon.setColorFilter(ContextCompat.getColor(context, R.color.light_green_900), PorterDuff.Mode.SRC_ATOP);
                payFromWebText.setTextColor(ContextCompat.getColor(context, R.color.light_green_900));
                break;
        }
    }
}
