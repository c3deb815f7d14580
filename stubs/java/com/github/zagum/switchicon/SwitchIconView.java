// Stand-in for the unserved library SwitchIcon (com.github.zagum:android-switchicon): an icon
// (android:src) that is shown plain when enabled, and faded with a slash across it when disabled.
package com.github.zagum.switchicon;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.ImageView;

public class SwitchIconView extends ImageView {
    private final Paint slashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean iconEnabled = true;

    public SwitchIconView(Context context, AttributeSet attrs) {
        super(context, attrs);
        slashPaint.setColor(Color.DKGRAY);
        slashPaint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
        slashPaint.setStrokeCap(Paint.Cap.ROUND);
    }

    public void setIconEnabled(boolean enabled) {
        setIconEnabled(enabled, true);
    }

    /**
     * The change is shown at once, with or without animate.
     */
    public void setIconEnabled(boolean enabled, boolean animate) {
        iconEnabled = enabled;
        setImageAlpha(enabled ? 255 : 128);
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (!iconEnabled) {
            canvas.drawLine(getPaddingLeft(), getPaddingTop(),
                    getWidth() - getPaddingRight(), getHeight() - getPaddingBottom(), slashPaint);
        }
    }
}
