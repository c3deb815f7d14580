/*
 * Shows a checkout dialog with a price, a balance and a checkout button. The caller stores the two
 * strings with setPriceAndCredit and the click handler with setOnAcceptListener. Both must happen
 * before the dialog is first shown, since onCreate copies them into the views only once.
 */
package com.galteto.rayanbook.helper;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatDialog;

import com.dd.CircularProgressButton;
import com.galteto.rayanbook.R;

import me.grantland.widget.AutofitTextView;

public class checkOutDialog extends AppCompatDialog {

    public View.OnClickListener acceptListener;
    public CircularProgressButton checkOutButton;
    public AutofitTextView priceTxt;
    public AutofitTextView balanceTxt;
    public String price, credit;

    public checkOutDialog(Context context, int theme) {
        super(context, theme);
        // Empty defaults mean both text views show nothing if setPriceAndCredit is never called.
        this.price = "";
        this.credit = "";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.check_out_dialog);

        checkOutButton = (CircularProgressButton) findViewById(R.id.check_out_btn);
        priceTxt = (AutofitTextView) findViewById(R.id.priceTxt);
        balanceTxt = (AutofitTextView) findViewById(R.id.balanceTxt);

        if (acceptListener != null)
            checkOutButton.setOnClickListener(acceptListener);

        priceTxt.setText(price);
        balanceTxt.setText(credit);
    }

    public void setOnAcceptListener(View.OnClickListener l) {
        acceptListener = l;
    }

    /**
     * Disables the checkout button so further taps are ignored. checkOutButton exists only after
     * onCreate has run.
     */
    public void setBtnProgress() {
        checkOutButton.setEnabled(false);
    }

    /**
     * Only stores the values; views that already exist keep their old text.
     */
    public void setPriceAndCredit(String price, String credit) {
        this.price = price;
        this.credit = credit;
    }
}
