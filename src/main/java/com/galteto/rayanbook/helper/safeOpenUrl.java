package com.galteto.rayanbook.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

/**
 * Opens a URL in a browser. When no app can open it, a toast says so instead of a crash. The
 * context is an activity, so no new task is needed.
 */
public class safeOpenUrl {

    private final Context context;

    public safeOpenUrl(Context context) {
        this.context = context;
    }

    public void openUrl(String url) {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, "برنامه ای برای باز کردن لینک پیدا نشد", Toast.LENGTH_LONG).show();
        }
    }
}
