// Stand-in for the unserved library BubbleSeekBar (com.xw.repo:bubbleseekbar): a seek bar from
// bsb_min to bsb_max (XML, default 0 and 100) with bsb_section_count sections (default 10) whose
// marks carry texts. Dragging reports progress; on release the thumb settles on the nearest mark.
package com.xw.repo;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;

public class BubbleSeekBar extends View {
    public interface OnProgressChangedListener {
        void onProgressChanged(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnActionUp(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);

        void getProgressOnFinally(BubbleSeekBar bubbleSeekBar, int progress, float progressFloat);
    }

    public interface CustomSectionTextArray {
        SparseArray<String> onCustomize(int sectionCount, SparseArray<String> array);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float min = 0;
    private float max = 100;
    private int sectionCount = 10;
    private float progress;
    private SparseArray<String> sectionTexts = new SparseArray<>();
    private OnProgressChangedListener listener;

    public BubbleSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Only bsb_min, bsb_max and bsb_section_count are read here, and each is parsed as plain
        // text, so a resource reference would throw; the library reads its attributes as styled
        // attributes and also honours its other bsb_ attributes (colours, sizes, auto-adjust of
        // marks), all of which this stub ignores.
        for (int i = 0; attrs != null && i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("bsb_min".equals(name)) {
                min = Float.parseFloat(attrs.getAttributeValue(i));
            } else if ("bsb_max".equals(name)) {
                max = Float.parseFloat(attrs.getAttributeValue(i));
            } else if ("bsb_section_count".equals(name)) {
                sectionCount = (int) Float.parseFloat(attrs.getAttributeValue(i));
            }
        }
        progress = min;
        for (int s = 0; s <= sectionCount; s++) {
            sectionTexts.put(s, String.valueOf(Math.round(markValue(s))));
        }
        paint.setTextAlign(Paint.Align.CENTER);
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14, getResources().getDisplayMetrics()));
    }

    /**
     * The array holds the default texts (the mark values); the texts it returns are shown.
     */
    public void setCustomSectionTextArray(CustomSectionTextArray customSectionTextArray) {
        sectionTexts = customSectionTextArray.onCustomize(sectionCount, sectionTexts);
        invalidate();
    }

    public void setOnProgressChangedListener(OnProgressChangedListener listener) {
        this.listener = listener;
    }

    public void setProgress(float progress) {
        this.progress = Math.max(min, Math.min(max, progress));
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, getProgress(), this.progress);
        }
    }

    /**
     * Private in this stub, whereas the library has a public getProgress().
     */
    private int getProgress() {
        return Math.round(progress);
    }

    private float markValue(int section) {
        return min + (max - min) * section / sectionCount;
    }

    private float trackStart() {
        return getPaddingLeft() + 12 * getResources().getDisplayMetrics().density;
    }

    private float trackEnd() {
        return getWidth() - getPaddingRight() - 12 * getResources().getDisplayMetrics().density;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * No bubble is drawn above the thumb here; the library shows the progress in a bubble while
     * the thumb is dragged.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float density = getResources().getDisplayMetrics().density;
        float y = getHeight() / 3f;
        float thumbX = trackStart() + (trackEnd() - trackStart()) * (progress - min) / (max - min);
        paint.setColor(Color.LTGRAY);
        paint.setStrokeWidth(2 * density);
        canvas.drawLine(trackStart(), y, trackEnd(), y, paint);
        for (int s = 0; s <= sectionCount; s++) {
            float x = trackStart() + (trackEnd() - trackStart()) * s / sectionCount;
            paint.setColor(Color.GRAY);
            canvas.drawCircle(x, y, 3 * density, paint);
            if (sectionTexts.get(s) != null) {
                canvas.drawText(sectionTexts.get(s), x, getHeight() - 8 * density, paint);
            }
        }
        paint.setColor(Color.DKGRAY);
        canvas.drawCircle(thumbX, y, 8 * density, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (trackEnd() <= trackStart()) {
            return false;
        }
        float fraction = Math.max(0, Math.min(1, (event.getX() - trackStart()) / (trackEnd() - trackStart())));
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                setProgress(min + (max - min) * fraction);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                setProgress(markValue(Math.round(fraction * sectionCount)));
                if (listener != null) {
                    listener.getProgressOnActionUp(this, getProgress(), progress);
                    listener.getProgressOnFinally(this, getProgress(), progress);
                }
                break;
        }
        return true;
    }
}
