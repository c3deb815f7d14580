// Stand-in for CurlView of the page-curl package `curl`, which is in no registry (the original
// curled pages with OpenGL). A plain view: it draws the BitmapProvider's page for the current
// index (view mode 1), or two pages side by side (view mode 2: index - 1 on the left, index on the
// right), and a horizontal drag turns one page, forward when dragged towards the left.
package curl;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewConfiguration;

import java.util.HashMap;
import java.util.Map;

public class CurlView extends View {

    public interface BitmapProvider {

        /** The page at index (0..getBitmapCount()-1) as a bitmap of width x height, or null. */
        Bitmap getBitmap(int width, int height, int index);

        int getBitmapCount();
    }

    public interface SizeChangedObserver {

        void onSizeChanged(int width, int height);
    }

    /** True while a drag that turns a page is going on. */
    public boolean isCurling;
    /** Set by the reader while its zoom view is shown: touches are left alone then. */
    public boolean isZooming;

    /** Forward is a drag towards the right, and in view mode 2 index - 1 is the right page. */
    protected boolean rightToLeft;

    private BitmapProvider bitmapProvider;
    private SizeChangedObserver sizeChangedObserver;
    private int currentIndex;
    private int viewMode = 1;
    private boolean twoPagesLandscape;
    private boolean soundEffect;
    private boolean allowLastPageCurl = true;
    private final RectF margins = new RectF();
    private Map<Integer, Bitmap> bitmaps = new HashMap<>();
    private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private final int touchSlop;
    private boolean dragging;
    private float downX;

    public CurlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setBitmapProvider(BitmapProvider bitmapProvider) {
        this.bitmapProvider = bitmapProvider;
        bitmaps.clear();
        invalidate();
    }

    public void setSizeChangedObserver(SizeChangedObserver sizeChangedObserver) {
        this.sizeChangedObserver = sizeChangedObserver;
    }

    /** In landscape the view switches to two pages, before the SizeChangedObserver is told. */
    public void set2PagesLandscape(boolean twoPagesLandscape) {
        this.twoPagesLandscape = twoPagesLandscape;
    }

    public void setEnableSoundEffect(boolean soundEffect) {
        this.soundEffect = soundEffect;
    }

    public boolean isSoundEffectEnabled() {
        return soundEffect;
    }

    /** false: the last page cannot be turned away, so the index stops at the last page. */
    public void setAllowLastPageCurl(boolean allowLastPageCurl) {
        this.allowLastPageCurl = allowLastPageCurl;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        currentIndex = Math.max(0, Math.min(index, lastIndex()));
        invalidate();
    }

    public int getViewMode() {
        return viewMode;
    }

    /** 1: one page, 2: two pages side by side. */
    public void setViewMode(int viewMode) {
        this.viewMode = viewMode;
        invalidate();
    }

    /** Margins as fractions of the view's width and height. */
    public void setMargins(float left, float top, float right, float bottom) {
        margins.set(left, top, right, bottom);
        invalidate();
    }

    /** Nothing runs in the background here; the pages already drawn are kept. */
    public void onPause() {
    }

    public void onResume() {
        invalidate();
    }

    private int lastIndex() {
        int count = bitmapProvider == null ? 0 : bitmapProvider.getBitmapCount();
        return allowLastPageCurl ? count : count - 1;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (twoPagesLandscape)
            viewMode = w > h ? 2 : 1;
        if (sizeChangedObserver != null)
            sizeChangedObserver.onSizeChanged(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmapProvider == null)
            return;
        RectF area = new RectF(getWidth() * margins.left, getHeight() * margins.top,
                getWidth() * (1 - margins.right), getHeight() * (1 - margins.bottom));
        Map<Integer, Bitmap> drawn = new HashMap<>();
        if (viewMode == 2) {
            float middle = area.centerX();
            int leftIndex = rightToLeft ? currentIndex : currentIndex - 1;
            int rightIndex = rightToLeft ? currentIndex - 1 : currentIndex;
            drawPage(canvas, leftIndex, new RectF(area.left, area.top, middle, area.bottom), drawn);
            drawPage(canvas, rightIndex, new RectF(middle, area.top, area.right, area.bottom), drawn);
        } else {
            drawPage(canvas, currentIndex, area, drawn);
        }
        // only the pages on screen are kept
        bitmaps = drawn;
    }

    private void drawPage(Canvas canvas, int index, RectF rect, Map<Integer, Bitmap> drawn) {
        int width = (int) rect.width();
        int height = (int) rect.height();
        if (index < 0 || index >= bitmapProvider.getBitmapCount() || width <= 0 || height <= 0)
            return;
        Bitmap bitmap = bitmaps.get(index);
        if (bitmap == null || bitmap.getWidth() != width || bitmap.getHeight() != height)
            bitmap = bitmapProvider.getBitmap(width, height, index);
        if (bitmap == null)
            return;
        canvas.drawBitmap(bitmap, null, rect, paint);
        drawn.put(index, bitmap);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // a two-finger touch is left to the activity (it opens the zoom view)
        if (isZooming || event.getPointerCount() > 1) {
            dragging = false;
            isCurling = false;
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                downX = event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragging && Math.abs(event.getX() - downX) > touchSlop)
                    isCurling = true;
                break;
            case MotionEvent.ACTION_UP:
                if (isCurling)
                    turnPage(event.getX() - downX);
                dragging = false;
                isCurling = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                isCurling = false;
                break;
        }
        return true;
    }

    private void turnPage(float dx) {
        boolean forward = rightToLeft ? dx > 0 : dx < 0;
        int index = currentIndex + (forward ? 1 : -1);
        if (index < 0 || index > lastIndex())
            return;
        currentIndex = index;
        if (soundEffect)
            playSoundEffect(SoundEffectConstants.CLICK);
        invalidate();
    }
}
