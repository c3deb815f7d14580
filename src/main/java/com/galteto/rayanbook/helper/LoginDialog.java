/*
 * Shows a full-screen login prompt. Its later button dismisses it, and its login button opens
 * MainActivity with position 0 and finishes the host when that host is CartActivity. The saved
 * context is used for starting activities, loading colours and back navigation. Callers choose one
 * of two show methods: showMyDialog makes any dismissal step the host back, while showSimlpeDialog
 * adds a faded background and no dismiss hook.
 */
package com.galteto.rayanbook.helper;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatDialog;
import androidx.core.content.ContextCompat;

import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.R;

public class LoginDialog extends AppCompatDialog {
    public Context context;

    public LoginDialog(Context context) {
        // This theme already fills small screens, and both show methods also force the window to
        // match its parent.
        super(context, android.R.style.Theme_DeviceDefault_DialogWhenLarge_NoActionBar);
        this.context = context;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.login_dialog);



        findViewById(R.id.laterBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });

        findViewById(R.id.loginSignUpBtn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                context.startActivity(new Intent(context, MainActivity.class)
                        .putExtra("position", 0));
                // The dialog itself is not dismissed here; only a CartActivity host is finished.
                if (context instanceof CartActivity)
                    ((CartActivity) context).finish();
            }
        });
    }

    public void showMyDialog() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER ;
        params.verticalMargin = 0;
        params.horizontalMargin=0;
        getWindow().setAttributes(params);


        // Requires context to be an Activity, otherwise the cast fails on dismiss; since laterBtn
        // dismisses, tapping it also steps the host back.
        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialogInterface) {
                ( (Activity) context).onBackPressed();
            }
        });


        show();
    }
    public void showSimlpeDialog() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.CENTER ;
        params.verticalMargin = 0;
        params.horizontalMargin=0;
        getWindow().setAttributes(params);

        getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(context, R.color.black_fade)));
        show();
    }


}
