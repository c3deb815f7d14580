package com.galteto.rayanbook.Activities;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started by MainActivity when the user backs out of the app. It shows nothing and finishes at
 * once, together with any activity of the app still below it, which ends the app's task.
 */
public class FinisherActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAffinity();
    }
}
