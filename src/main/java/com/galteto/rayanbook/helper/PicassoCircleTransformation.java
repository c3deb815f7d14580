/*
 * Picasso transformation that crops the centre square of a bitmap and returns it drawn as an
 * anti-aliased circle on a new bitmap, recycling the intermediate copies.
 */
package com.galteto.rayanbook.helper;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;

import com.squareup.picasso.Transformation;

public class PicassoCircleTransformation implements Transformation {

    @Override
    public Bitmap transform(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());

        // Offsets centre the square: a 300x200 source gives size 200, x 50 and y 0, and the circle
        // then has radius 100.
        int x = (source.getWidth() - size) / 2;
        int y = (source.getHeight() - size) / 2;

        Bitmap squared = Bitmap.createBitmap(source, x, y, size, size);

        // createBitmap can return the source itself when the crop covers it whole, so the source
        // is recycled only when a separate copy exists.
        if (squared != source) {
            source.recycle();
        }

        Bitmap bitmap = Bitmap.createBitmap(size, size, source.getConfig());

        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        BitmapShader shader = new BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        paint.setShader(shader);
        paint.setAntiAlias(true);

        float r = size / 2f;
        canvas.drawCircle(r, r, r, paint);

        squared.recycle();
        return bitmap;
    }

    @Override
    public String key() {
        return "circle";
    }
}
