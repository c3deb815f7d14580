package com.galteto.rayanbook.helper.utils;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

/**
 * Puts the given context's resources in Persian, which also makes the layout right-to-left.
 * Called on base contexts before a layout is inflated.
 */
public class mLocale {

    public void setLocale(Context context) {
        Locale locale = new Locale("fa");
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        configuration.setLocale(locale);
        resources.updateConfiguration(configuration, resources.getDisplayMetrics());
    }
}
