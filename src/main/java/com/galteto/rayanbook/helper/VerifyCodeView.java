package com.galteto.rayanbook.helper;

import android.content.Context;
import android.text.InputFilter;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.EditText;
import android.widget.FrameLayout;

/**
 * Entry for the SMS verification code: one number field inside a frame, so that getText() can
 * return the code as a String (an EditText's getText() must return an Editable).
 */
public class VerifyCodeView extends FrameLayout {

    private final EditText codeText;

    public VerifyCodeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        codeText = new EditText(context);
        codeText.setInputType(InputType.TYPE_CLASS_NUMBER);
        codeText.setGravity(Gravity.CENTER);
        codeText.setSingleLine(true);
        addView(codeText, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public String getText() {
        return codeText.getText().toString();
    }

    // Clears the code for a new attempt.
    public void reset() {
        codeText.setText("");
    }

    /**
     * The size of the code in digits: no more can be typed. The SMS code has 5 digits ("کد تایید
     * باید ۵ رقم باشد"); without a call any length is taken.
     */
    public void setTextSize(int digits) {
        codeText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(digits)});
    }
}
