package com.galteto.rayanbook.utils;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;

import androidx.annotation.DrawableRes;
import androidx.core.content.ContextCompat;

public class Utils {

    /**
     * A tab icon that shows selected while its view is selected and unselected otherwise. The
     * title is not used.
     */
    public static Drawable setDrawableSelector(Context context, String title, @DrawableRes int unselected,
                                               @DrawableRes int selected) {
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_selected}, ContextCompat.getDrawable(context, selected));
        drawable.addState(new int[]{}, ContextCompat.getDrawable(context, unselected));
        return drawable;
    }
}
