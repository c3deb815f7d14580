// Stand-in for PDFView of the library com.github.barteksc:android-pdf-viewer (not served; the app
// was built with a modified copy that adds setOnPdfZoomChangeListener and getCurrentPageBitmap).
// A plain view: the pages, each fitted to the view's width (or height when swiping horizontally),
// lie one after another with a spacing and are rendered through the PdfiumCore stand-in; a drag
// scrolls, a pinch or a double tap zooms.
package com.github.barteksc.pdfviewer;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.ParcelFileDescriptor;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.RelativeLayout;

import com.github.barteksc.pdfviewer.listener.OnPageChangeListener;
import com.github.barteksc.pdfviewer.listener.OnPageScrollListener;
import com.github.barteksc.pdfviewer.listener.OnPdfZoomChangeListener;
import com.github.barteksc.pdfviewer.scroll.ScrollHandle;
import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Does all its work on the calling thread: load opens and measures the document at once, and
 * onDraw renders each visible page it lacks as one whole bitmap at the unzoomed size, so zooming
 * only stretches that bitmap. The library instead decodes the document in a background task and
 * renders page parts on a worker thread, at a quality matched to the zoom.
 */
public class PDFView extends RelativeLayout {

    private static final String TAG = "PDFView";
    private static final float MAX_ZOOM = 3f;

    private final PdfiumCore pdfiumCore;
    private PdfDocument document;
    private Configurator config = new Configurator(null);
    // document page and size in points (width, height) of each shown page
    private int[] pages = new int[0];
    private float[][] pageSizes = new float[0][];
    private final Map<Integer, Bitmap> bitmaps = new HashMap<>();
    private final Paint paint = new Paint();
    private float zoom = 1f;
    // offsets of the document along the strip of pages (main) and across it (cross), <= 0
    private float mainOffset;
    private float crossOffset;
    private int currentPage;
    private OnPdfZoomChangeListener zoomChangeListener;
    private final GestureDetector gestureDetector;
    private final ScaleGestureDetector scaleDetector;

    public PDFView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        pdfiumCore = new PdfiumCore(context);
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (config.enableSwipe && !scaleDetector.isInProgress()) {
                    moveRelativeTo(-distanceX, -distanceY);
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (config.enableDoubletap)
                    zoomWithAnimation(e.getX(), e.getY(), zoom == 1f ? 2f : 1f);
                return true;
            }
        });
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * detector.getScaleFactor()));
                zoomCenteredTo(newZoom, detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
    }

    public Configurator fromFile(File file) {
        return new Configurator(file);
    }

    public class Configurator {

        private final File file;
        private String password;
        private int[] pages;
        private boolean enableSwipe = true;
        private boolean enableDoubletap = true;
        private boolean enableAntialiasing = true;
        private boolean swipeHorizontal;
        private int spacing;
        private OnPageChangeListener onPageChangeListener;
        private OnPageScrollListener onPageScrollListener;

        private Configurator(File file) {
            this.file = file;
        }

        public Configurator password(String password) {
            this.password = password;
            return this;
        }

        /** Shows only these document pages (0-based), in this order. */
        public Configurator pages(int... pages) {
            this.pages = pages;
            return this;
        }

        public Configurator enableSwipe(boolean enableSwipe) {
            this.enableSwipe = enableSwipe;
            return this;
        }

        public Configurator enableDoubletap(boolean enableDoubletap) {
            this.enableDoubletap = enableDoubletap;
            return this;
        }

        public Configurator enableAntialiasing(boolean enableAntialiasing) {
            this.enableAntialiasing = enableAntialiasing;
            return this;
        }

        public Configurator swipeHorizontal(boolean swipeHorizontal) {
            this.swipeHorizontal = swipeHorizontal;
            return this;
        }

        /** Space between pages, in dp. */
        public Configurator spacing(int spacing) {
            this.spacing = spacing;
            return this;
        }

        /** The handle is accepted and not shown. */
        public Configurator scrollHandle(ScrollHandle scrollHandle) {
            return this;
        }

        public Configurator onPageChange(OnPageChangeListener onPageChangeListener) {
            this.onPageChangeListener = onPageChangeListener;
            return this;
        }

        public Configurator onPageScroll(OnPageScrollListener onPageScrollListener) {
            this.onPageScrollListener = onPageScrollListener;
            return this;
        }

        /** Opens the document now; on failure (such as a wrong password) the error is logged and the view stays empty. */
        public void load() {
            PDFView.this.load(this);
        }
    }

    private void load(Configurator c) {
        recycle();
        try {
            document = pdfiumCore.newDocument(ParcelFileDescriptor.open(c.file, ParcelFileDescriptor.MODE_READ_ONLY), c.password);
        } catch (IOException e) {
            Log.e(TAG, "load pdf error", e);
            return;
        }
        int count = pdfiumCore.getPageCount(document);
        List<Integer> shown = new ArrayList<>();
        if (c.pages == null) {
            for (int i = 0; i < count; i++)
                shown.add(i);
        } else {
            // pages the document does not have are left out
            for (int page : c.pages)
                if (page >= 0 && page < count)
                    shown.add(page);
        }
        pages = new int[shown.size()];
        pageSizes = new float[pages.length][];
        for (int i = 0; i < pages.length; i++) {
            pages[i] = shown.get(i);
            pageSizes[i] = new float[]{pdfiumCore.getPageWidthPoint(document, pages[i]), pdfiumCore.getPageHeightPoint(document, pages[i])};
        }
        config = c;
        paint.setFilterBitmap(c.enableAntialiasing);
        currentPage = -1;
        jumpTo(0, false);
    }

    /** Closes the document and empties the view. */
    public void recycle() {
        if (document != null)
            pdfiumCore.closeDocument(document);
        document = null;
        config = new Configurator(null);
        pages = new int[0];
        pageSizes = new float[0][];
        bitmaps.clear();
        zoom = 1f;
        mainOffset = 0;
        crossOffset = 0;
        currentPage = 0;
        invalidate();
    }

    public int getPageCount() {
        return pages.length;
    }

    /** 0-based index among the shown pages. */
    public int getCurrentPage() {
        return currentPage;
    }

    /**
     * withAnimation is ignored and the move is always immediate, whereas the library animates the
     * scroll to the page when it is true.
     */
    public void jumpTo(int page, boolean withAnimation) {
        if (pages.length == 0)
            return;
        page = Math.max(0, Math.min(page, pages.length - 1));
        setCurrentPage(page);
        moveTo(-pageStart(page), crossOffset, false);
    }

    /** Moves the document by dx, dy pixels. */
    public void moveRelativeTo(float dx, float dy) {
        if (config.swipeHorizontal)
            moveTo(mainOffset + dx, crossOffset + dy, true);
        else
            moveTo(mainOffset + dy, crossOffset + dx, true);
    }

    public void zoomWithAnimation(final float centerX, final float centerY, final float scale) {
        ValueAnimator animator = ValueAnimator.ofFloat(zoom, scale);
        animator.setDuration(400);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                // the last frame lands exactly on the scale asked for
                float z = animation.getAnimatedFraction() == 1f ? scale : (Float) animation.getAnimatedValue();
                zoomCenteredTo(z, centerX, centerY);
            }
        });
        animator.start();
    }

    public void setOnPdfZoomChangeListener(OnPdfZoomChangeListener listener) {
        zoomChangeListener = listener;
    }

    /** A new bitmap of the shown page, at the size it has on screen unzoomed. */
    public Bitmap getCurrentPageBitmap(int page) {
        return renderPage(page);
    }

    private void zoomCenteredTo(float newZoom, float x, float y) {
        if (newZoom == zoom)
            return;
        float ratio = newZoom / zoom;
        zoom = newZoom;
        float main = config.swipeHorizontal ? x : y;
        float cross = config.swipeHorizontal ? y : x;
        // the point under (x, y) stays there
        moveTo(main - (main - mainOffset) * ratio, cross - (cross - crossOffset) * ratio, true);
        if (zoomChangeListener != null)
            zoomChangeListener.onZoomChanged(zoom);
    }

    private void moveTo(float main, float cross, boolean findPage) {
        float documentLength = documentLength();
        mainOffset = Math.max(Math.min(0, viewMain() - documentLength), Math.min(0, main));
        crossOffset = Math.max(viewCross() - viewCross() * zoom, Math.min(0, cross));
        float positionOffset = documentLength > viewMain() ? -mainOffset / (documentLength - viewMain()) : 0;
        if (findPage && pages.length > 0 && viewMain() > 0) {
            // the page at the middle of the view, or the last page once the end is reached
            int page = pages.length - 1;
            if (positionOffset < 1) {
                float middle = -mainOffset + viewMain() / 2;
                page = 0;
                while (page < pages.length - 1 && pageStart(page + 1) <= middle)
                    page++;
            }
            setCurrentPage(page);
        }
        if (config.onPageScrollListener != null)
            config.onPageScrollListener.onPageScrolled(currentPage, positionOffset);
        invalidate();
    }

    private void setCurrentPage(int page) {
        if (page == currentPage)
            return;
        currentPage = page;
        if (config.onPageChangeListener != null)
            config.onPageChangeListener.onPageChanged(page, pages.length);
    }

    private float viewMain() {
        return config.swipeHorizontal ? getWidth() : getHeight();
    }

    private float viewCross() {
        return config.swipeHorizontal ? getHeight() : getWidth();
    }

    private float spacingPixels() {
        return config.spacing * getResources().getDisplayMetrics().density;
    }

    /** Length along the strip of a shown page, unzoomed. */
    private float pageLength(int i) {
        float[] size = pageSizes[i];
        return config.swipeHorizontal ? viewCross() * size[0] / size[1] : viewCross() * size[1] / size[0];
    }

    private float pageStart(int i) {
        float start = 0;
        for (int j = 0; j < i; j++)
            start += pageLength(j) * zoom + spacingPixels();
        return start;
    }

    private float documentLength() {
        return pages.length == 0 ? 0 : pageStart(pages.length) - spacingPixels();
    }

    private Bitmap renderPage(int i) {
        int length = Math.round(pageLength(i));
        int width = config.swipeHorizontal ? length : getWidth();
        int height = config.swipeHorizontal ? getHeight() : length;
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        pdfiumCore.renderPageBitmap(document, bitmap, pages[i], 0, 0, width, height);
        return bitmap;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        bitmaps.clear();
        if (pages.length > 0)
            moveTo(-pageStart(currentPage), crossOffset, false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (document == null || getWidth() == 0 || getHeight() == 0)
            return;
        Map<Integer, Bitmap> drawn = new HashMap<>();
        float crossLength = viewCross() * zoom;
        float start = mainOffset;
        for (int i = 0; i < pages.length && start < viewMain(); i++) {
            float end = start + pageLength(i) * zoom;
            if (end > 0) {
                Bitmap bitmap = bitmaps.get(i);
                if (bitmap == null)
                    bitmap = renderPage(i);
                RectF rect = config.swipeHorizontal
                        ? new RectF(start, crossOffset, end, crossOffset + crossLength)
                        : new RectF(crossOffset, start, crossOffset + crossLength, end);
                canvas.drawBitmap(bitmap, null, rect, paint);
                drawn.put(i, bitmap);
            }
            start = end + spacingPixels();
        }
        // only the pages on screen are kept
        bitmaps.clear();
        bitmaps.putAll(drawn);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        gestureDetector.onTouchEvent(event);
        return true;
    }

    @Override
    protected void onDetachedFromWindow() {
        recycle();
        super.onDetachedFromWindow();
    }
}
