package com.galteto.rayanbook.helper;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galteto.rayanbook.helper.utils.func;
import com.github.barteksc.pdfviewer.PDFView;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;

/**
 * The PDF view's scroll handle: a label at its right edge showing the current page number in
 * Persian digits. It moves down as the document scrolls, appears while the user drags the
 * document and hides a second after the touch ends.
 */
public class MyScrollHandle extends TextView implements ScrollHandle {

    private PDFView pdfView;
    private final Handler handler = new Handler();
    private final Runnable hideRunnable = new Runnable() {
        @Override
        public void run() {
            hide();
        }
    };

    public MyScrollHandle(Context context) {
        super(context);
        float density = context.getResources().getDisplayMetrics().density;
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.LTGRAY);
        background.setCornerRadius(8 * density);
        setBackground(background);
        setTextColor(Color.BLACK);
        setTextSize(16);
        setGravity(Gravity.CENTER);
        setPadding((int) (10 * density), (int) (6 * density), (int) (10 * density), (int) (6 * density));
        setVisibility(INVISIBLE);
    }

    @Override
    public void setupLayout(PDFView pdfView) {
        this.pdfView = pdfView;
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        pdfView.addView(this, params);
    }

    @Override
    public void destroyLayout() {
        pdfView.removeView(this);
    }

    @Override
    public void setScroll(float position) {
        // While shown, scrolling keeps it on screen until the next hideDelayed.
        if (shown())
            handler.removeCallbacks(hideRunnable);
        setY((pdfView.getHeight() - getHeight()) * position);
    }

    @Override
    public void setPageNum(int pageNum) {
        setText(func.FarsiNum(String.valueOf(pageNum)));
    }

    @Override
    public boolean shown() {
        return getVisibility() == VISIBLE;
    }

    @Override
    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    public void hide() {
        setVisibility(INVISIBLE);
    }

    @Override
    public void hideDelayed() {
        handler.postDelayed(hideRunnable, 1000);
    }
}
