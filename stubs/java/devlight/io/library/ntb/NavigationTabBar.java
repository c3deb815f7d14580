// Stand-in for the unserved library NavigationTabBar (devlight.io:navigationtabbar): a row of equal
// tabs showing the models' icons, the selected one with its selected icon over its colour. A tap
// selects a tab: onStartTabSelected is reported at once and onEndTabSelected from the main loop.
package devlight.io.library.ntb;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class NavigationTabBar extends View {
    public interface OnTabBarSelectedIndexListener {
        void onStartTabSelected(Model model, int index);

        void onEndTabSelected(Model model, int index);
    }

    public static class Model {
        private final Drawable icon;
        private final Drawable selectedIcon;
        private final int color;

        private Model(Builder builder) {
            icon = builder.icon;
            selectedIcon = builder.selectedIcon;
            color = builder.color;
        }

        public static class Builder {
            private final Drawable icon;
            private final int color;
            private Drawable selectedIcon;

            public Builder(Drawable icon, int color) {
                this.icon = icon;
                this.color = color;
            }

            public Builder selectedIcon(Drawable selectedIcon) {
                this.selectedIcon = selectedIcon;
                return this;
            }

            public Model build() {
                return new Model(this);
            }
        }
    }

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Model> models = new ArrayList<>();
    private OnTabBarSelectedIndexListener listener;
    private int index = -1;

    public NavigationTabBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setModels(List<Model> models) {
        this.models.clear();
        this.models.addAll(models);
        if (index >= models.size()) {
            index = -1;
        }
        invalidate();
    }

    public void setOnTabBarSelectedIndexListener(OnTabBarSelectedIndexListener listener) {
        this.listener = listener;
    }

    /**
     * Leaves no tab selected, without a report.
     */
    public void deselect() {
        index = -1;
        invalidate();
    }

    /**
     * Selects the tab as a tap does; with force both reports are made before this returns.
     */
    public void setModelIndex(int index, boolean force) {
        if (index < 0 || index >= models.size()) {
            return;
        }
        this.index = index;
        invalidate();
        final Model model = models.get(index);
        final int selected = index;
        if (listener != null) {
            listener.onStartTabSelected(model, selected);
        }
        if (force) {
            if (listener != null) {
                listener.onEndTabSelected(model, selected);
            }
        } else {
            // This stub has no selection animation, so the end report only waits for the main
            // loop; the library makes this report when its selection animation ends.
            mainHandler.post(new Runnable() {
                @Override
                public void run() {
                    if (listener != null) {
                        listener.onEndTabSelected(model, selected);
                    }
                }
            });
        }
    }

    public void show() {
        setVisibility(VISIBLE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(56 * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec),
                resolveSize(height, heightMeasureSpec));
    }

    /**
     * Only the icons and the selected tab's colour are drawn in this stub; the titles and badges
     * the library can show are not drawn.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (models.isEmpty()) {
            return;
        }
        int cell = getWidth() / models.size();
        int size = Math.min(cell, getHeight()) / 2;
        for (int i = 0; i < models.size(); i++) {
            Model model = models.get(i);
            boolean selected = i == index;
            if (selected && model.color != 0) {
                canvas.save();
                canvas.clipRect(i * cell, 0, (i + 1) * cell, getHeight());
                canvas.drawColor(model.color);
                canvas.restore();
            }
            Drawable icon = selected && model.selectedIcon != null ? model.selectedIcon : model.icon;
            if (icon != null) {
                int left = i * cell + (cell - size) / 2;
                int top = (getHeight() - size) / 2;
                icon.setBounds(left, top, left + size, top + size);
                icon.setAlpha(selected ? 255 : 160);
                icon.draw(canvas);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_UP && !models.isEmpty() && getWidth() > 0) {
            setModelIndex((int) (event.getX() * models.size() / getWidth()), false);
        }
        return true;
    }
}
