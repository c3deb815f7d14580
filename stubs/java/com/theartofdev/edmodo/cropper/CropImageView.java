// Stand-in for the unserved library Android-Image-Cropper
// (com.theartofdev.edmodo:android-image-cropper): shows a bitmap with a crop rectangle, 80% of the
// image at first. One finger moves the rectangle; with multi-touch enabled two fingers resize it.
// getCroppedImage() returns the part of the bitmap inside the rectangle.
package com.theartofdev.edmodo.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    private Bitmap bitmap;
    /**
     * In bitmap pixels.
     */
    private final RectF crop = new RectF();
    private final Paint paint = new Paint();
    private boolean multiTouchEnabled;
    private float lastX;
    private float lastY;
    private float lastSpan;
    private boolean restart;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.FIT_CENTER);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
    }

    public void setMultiTouchEnabled(boolean multiTouchEnabled) {
        this.multiTouchEnabled = multiTouchEnabled;
    }

    /**
     * Decodes the image on a background thread and shows it on the main thread.
     */
    public void setImageUriAsync(final Uri uri) {
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                    final Bitmap loaded = BitmapFactory.decodeStream(in);
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            setBitmap(loaded);
                        }
                    });
                } catch (IOException e) {
                    // A failed load is only printed in this stub; the library reports the outcome
                    // of the load through its own completion listener, which this stub does not
                    // offer.
                    e.printStackTrace();
                }
            }
        }).start();
    }

    public void rotateImage(int degrees) {
        if (bitmap != null) {
            Matrix matrix = new Matrix();
            matrix.postRotate(degrees);
            setBitmap(Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true));
        }
    }

    public Bitmap getCroppedImage() {
        if (bitmap == null) {
            return null;
        }
        return Bitmap.createBitmap(bitmap, Math.round(crop.left), Math.round(crop.top),
                Math.max(1, Math.round(crop.width())), Math.max(1, Math.round(crop.height())));
    }

    private void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
        setImageBitmap(bitmap);
        if (bitmap != null) {
            crop.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
            crop.inset(bitmap.getWidth() * 0.1f, bitmap.getHeight() * 0.1f);
        }
        invalidate();
    }

    /**
     * Only a white outline of the crop rectangle is drawn here; the library also draws guidelines,
     * corner handles and a dimmed overlay outside the crop area.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bitmap != null) {
            RectF shown = new RectF(crop);
            getImageMatrix().mapRect(shown);
            shown.offset(getPaddingLeft(), getPaddingTop());
            canvas.drawRect(shown, paint);
        }
    }

    /**
     * In this stub one finger can only move the rectangle; in the library, dragging an edge or
     * corner with one finger also resizes it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (bitmap == null) {
            return super.onTouchEvent(event);
        }
        float[] values = new float[9];
        getImageMatrix().getValues(values);
        float scale = values[Matrix.MSCALE_X];
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
            case MotionEvent.ACTION_POINTER_UP:
                restart = true;
                break;
            case MotionEvent.ACTION_MOVE:
                if (multiTouchEnabled && event.getPointerCount() >= 2) {
                    float span = (float) Math.hypot(event.getX(0) - event.getX(1), event.getY(0) - event.getY(1));
                    if (!restart && lastSpan > 0) {
                        float factor = span / lastSpan;
                        float width = Math.max(20, Math.min(bitmap.getWidth(), crop.width() * factor));
                        float height = Math.max(20, Math.min(bitmap.getHeight(), crop.height() * factor));
                        crop.set(crop.centerX() - width / 2, crop.centerY() - height / 2,
                                crop.centerX() + width / 2, crop.centerY() + height / 2);
                    }
                    lastSpan = span;
                } else {
                    if (!restart) {
                        crop.offset((event.getX() - lastX) / scale, (event.getY() - lastY) / scale);
                    }
                    lastX = event.getX();
                    lastY = event.getY();
                }
                restart = false;
                crop.offset(Math.max(0, -crop.left) - Math.max(0, crop.right - bitmap.getWidth()),
                        Math.max(0, -crop.top) - Math.max(0, crop.bottom - bitmap.getHeight()));
                invalidate();
                break;
        }
        return true;
    }
}
