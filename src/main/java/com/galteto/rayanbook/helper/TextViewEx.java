package com.galteto.rayanbook.helper;

import android.content.Context;
import android.os.Build;
import android.text.Layout;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * A TextView that can justify its text: setText(text, true) spreads the words of every line but
 * the last to the full width. Justification needs Android 8.0; older versions show the text as it
 * is.
 */
public class TextViewEx extends TextView {

    public TextViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(String text, boolean justify) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            setJustificationMode(justify ? Layout.JUSTIFICATION_MODE_INTER_WORD : Layout.JUSTIFICATION_MODE_NONE);
        }
        setText(text);
    }
}
