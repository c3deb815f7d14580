// Stand-in for the unserved library DrawView (com.byox.drawview:drawview): records each touch
// stroke with the tool, colour, alpha and width chosen at its start, draws the strokes over the
// view's background, undoes and redoes whole strokes, and captures background and strokes as a
// Bitmap.
package com.byox.drawview.views;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.byox.drawview.enums.DrawingCapture;
import com.byox.drawview.enums.DrawingMode;
import com.byox.drawview.enums.DrawingTool;

import java.util.ArrayList;
import java.util.List;

public class DrawView extends View {
    public interface OnDrawViewListener {
        void onStartDrawing();

        void onEndDrawing();

        void onClearDrawing();

        /**
         * Nothing in this stub calls this, since it has no text mode; the library calls it when a
         * touch lands while text drawing is selected.
         */
        void onRequestText();
    }

    private static class Stroke {
        DrawingTool tool;
        int color;
        int alpha;
        int width;
        final Path path = new Path();
        float startX;
        float startY;
        float endX;
        float endY;
    }

    private final List<Stroke> strokes = new ArrayList<>();
    private final List<Stroke> undone = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private DrawingTool drawingTool = DrawingTool.PEN;
    private int drawColor = Color.BLACK;
    private int drawAlpha = 255;
    private int drawWidth = 3;
    private OnDrawViewListener listener;
    private Stroke current;

    public DrawView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnDrawViewListener(OnDrawViewListener listener) {
        this.listener = listener;
    }

    public void setDrawingTool(DrawingTool drawingTool) {
        this.drawingTool = drawingTool;
    }

    /**
     * DRAW is the only mode.
     */
    public void setDrawingMode(DrawingMode drawingMode) {
    }

    public void setDrawColor(int drawColor) {
        this.drawColor = drawColor;
    }

    /**
     * Applied over the alpha of the colour.
     */
    public void setDrawAlpha(int drawAlpha) {
        this.drawAlpha = drawAlpha;
    }

    public void setDrawWidth(int drawWidth) {
        this.drawWidth = drawWidth;
    }

    public boolean canUndo() {
        return !strokes.isEmpty();
    }

    public void undo() {
        if (canUndo()) {
            undone.add(strokes.remove(strokes.size() - 1));
            invalidate();
        }
    }

    public boolean canRedo() {
        return !undone.isEmpty();
    }

    public void redo() {
        if (canRedo()) {
            strokes.add(undone.remove(undone.size() - 1));
            invalidate();
        }
    }

    /**
     * Removes every stroke, including those that could be redone.
     */
    public void restartDrawing() {
        strokes.clear();
        undone.clear();
        invalidate();
        if (listener != null) {
            listener.onClearDrawing();
        }
    }

    /**
     * The background and the strokes at the view's size.
     */
    public Object createCapture(DrawingCapture drawingCapture) {
        Bitmap capture = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        draw(new Canvas(capture));
        return capture;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        for (Stroke stroke : strokes) {
            paint.setColor(stroke.color);
            paint.setAlpha(stroke.alpha);
            paint.setStrokeWidth(stroke.width);
            switch (stroke.tool) {
                case PEN:
                    canvas.drawPath(stroke.path, paint);
                    break;
                case LINE:
                    canvas.drawLine(stroke.startX, stroke.startY, stroke.endX, stroke.endY, paint);
                    break;
                case RECTANGLE:
                    canvas.drawRect(Math.min(stroke.startX, stroke.endX), Math.min(stroke.startY, stroke.endY),
                            Math.max(stroke.startX, stroke.endX), Math.max(stroke.startY, stroke.endY), paint);
                    break;
                case CIRCLE:
                    canvas.drawCircle(stroke.startX, stroke.startY,
                            (float) Math.hypot(stroke.endX - stroke.startX, stroke.endY - stroke.startY), paint);
                    break;
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                current = new Stroke();
                current.tool = drawingTool;
                current.color = drawColor;
                current.alpha = drawAlpha;
                current.width = drawWidth;
                current.startX = current.endX = x;
                current.startY = current.endY = y;
                current.path.moveTo(x, y);
                strokes.add(current);
                undone.clear();
                if (listener != null) {
                    listener.onStartDrawing();
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (current != null) {
                    current.path.lineTo(x, y);
                    current.endX = x;
                    current.endY = y;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (current != null) {
                    current.path.lineTo(x, y);
                    current.endX = x;
                    current.endY = y;
                    current = null;
                    if (listener != null) {
                        listener.onEndDrawing();
                    }
                }
                break;
        }
        invalidate();
        return true;
    }
}
