/*
 * Shows the drawable through two matrices: fitMatrix maps the picture into the view at 1x, and
 * zoomMatrix holds the user's scale and drag in view coordinates on top of it. Pinch and
 * double-tap go through zoomBy, drag moves zoomMatrix directly, and every change ends in
 * applyMatrix, which clamps the drag and hands fitMatrix followed by zoomMatrix to the ImageView.
 * A new bitmap or a new view size rebuilds fitMatrix and drops back to 1x through resetZoom.
 */
package com.galteto.rayanbook.helper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.widget.ImageView;

/**
 * An ImageView whose picture can be zoomed: pinch to zoom between 1x and 4x, drag to move a zoomed
 * picture, double-tap to switch between 1x and 2x. At 1x the picture fits the view, centred.
 */
public class TouchImageView extends ImageView {

    private static final float MAX_ZOOM = 4f;

    private final Matrix fitMatrix = new Matrix();
    private final Matrix zoomMatrix = new Matrix();
    /**
     * The scale held in zoomMatrix; zoomBy keeps it between 1 and MAX_ZOOM.
     */
    private float zoom = 1f;
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestureDetector;

    public TouchImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true here is what lets GestureDetector go on to report the scroll and
                // double tap of this gesture.
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                if (zoom > 1f) {
                    zoomMatrix.postTranslate(-distanceX, -distanceY);
                    applyMatrix();
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                // At any zoom above 1x the factor 1/zoom lands exactly on 1x (zoom 3 gives 1/3);
                // at 1x it doubles around the tapped point.
                zoomBy(zoom > 1f ? 1f / zoom : 2f, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageBitmap(Bitmap bitmap) {
        super.setImageBitmap(bitmap);
        resetZoom();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        resetZoom();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        // While a pinch is running, the fingers are not also read as a drag or tap.
        if (!scaleDetector.isInProgress())
            gestureDetector.onTouchEvent(event);
        return true;
    }

    // Back to 1x, the picture fitted into the view and centred.
    private void resetZoom() {
        zoom = 1f;
        zoomMatrix.reset();
        fitMatrix.reset();
        Drawable drawable = getDrawable();
        // Before layout the size is 0, and without a drawable there is nothing to fit, so
        // fitMatrix stays the identity.
        if (drawable != null && getWidth() > 0 && getHeight() > 0
                && drawable.getIntrinsicWidth() > 0 && drawable.getIntrinsicHeight() > 0) {
            fitMatrix.setRectToRect(new RectF(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight()),
                    new RectF(0, 0, getWidth(), getHeight()), Matrix.ScaleToFit.CENTER);
        }
        applyMatrix();
    }

    private void zoomBy(float factor, float focusX, float focusY) {
        // The clamp is on the result, not the factor: zoom 3.5 with factor 1.5 gives 5.25, clamped
        // to 4, so the matrix is scaled by 4 / 3.5 ≈ 1.14.
        float newZoom = Math.max(1f, Math.min(MAX_ZOOM, zoom * factor));
        zoomMatrix.postScale(newZoom / zoom, newZoom / zoom, focusX, focusY);
        zoom = newZoom;
        // Back at 1x, any leftover translation is dropped so the picture sits exactly where
        // fitMatrix puts it.
        if (zoom == 1f)
            zoomMatrix.reset();
        applyMatrix();
    }

    // Keeps a zoomed picture covering the view: it cannot be dragged past its edges.
    private void applyMatrix() {
        if (zoom > 1f) {
            float[] values = new float[9];
            zoomMatrix.getValues(values);
            // A view of width w scaled by zoom spans w × zoom, so its left edge may go from w × (1
            // − zoom) up to 0; for w = 1000 and zoom 2 that is −1000 to 0.
            float minX = getWidth() * (1 - zoom);
            float minY = getHeight() * (1 - zoom);
            float dx = Math.max(minX, Math.min(0, values[Matrix.MTRANS_X])) - values[Matrix.MTRANS_X];
            float dy = Math.max(minY, Math.min(0, values[Matrix.MTRANS_Y])) - values[Matrix.MTRANS_Y];
            zoomMatrix.postTranslate(dx, dy);
        }
        Matrix matrix = new Matrix(fitMatrix);
        // postConcat applies zoomMatrix after fitMatrix, so zoom and drag work in view pixels
        // whatever the picture's own size.
        matrix.postConcat(zoomMatrix);
        setImageMatrix(matrix);
    }
}
