/*
 * Shows the support screen: a back button plus rows for phoning support, opening a Telegram chat,
 * writing an email and sending in-app feedback. Each row builds an Intent when clicked and starts
 * it, and contextRef from onAttach supplies the context for the Telegram check and the feedback
 * screen.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.galteto.rayanbook.Activities.SupportActivity;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.utils.func;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.lang.ref.WeakReference;

public class SupportFragmnet extends BaseFragment {
    public static String tag = SupportFragmnet.class.getSimpleName();
    public WeakReference<Context> contextRef;

    /**
     * The framework needs a public no-argument constructor to re-create the fragment.
     */
    public SupportFragmnet() {
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {



        if (getActivity() != null) {
            new mLocale().setLocale(getActivity().getBaseContext());
        }


        View view = inflater.inflate(R.layout.support_fragment, container, false);
        view.setTag(tag);


        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back is passed to the activity's own back handling, and the check skips it when
                // the fragment is detached.
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        view.findViewById(R.id.telephone_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_DIAL only opens the dialer with the number filled in and places no call,
                // so no call permission is involved.
                Intent callIntent = new Intent(Intent.ACTION_DIAL);
                callIntent.setData(Uri.parse("tel:" + "02100000000"));
                startActivity(callIntent);

            }
        });

        view.findViewById(R.id.telegram_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click does nothing when the Telegram app is not installed; setPackage makes
                // the link open inside Telegram rather than a browser.
                if (func.isAppAvailable(contextRef.get(),"org.telegram.messenger")) {
                    String uri = "https://t.me/example_support";
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    intent.setPackage("org.telegram.messenger");
                    startActivity(intent);
                }
            }
        });

        view.findViewById(R.id.email_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // ACTION_SENDTO with a mailto URI restricts the choice to email apps, and the
                // chooser asks the user which one to use.
                Intent email = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "support@company.example", null));
                startActivity(Intent.createChooser(email, "ارسال ایمیل از طریق ..."));
            }

        });

        view.findViewById(R.id.send_feedback_layout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(contextRef.get(), SupportActivity.class));
            }
        });

        return view;

    }



}
