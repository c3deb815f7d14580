/*
 * Shows a fixed about screen: onCreateView sets the app locale through mLocale when an activity is
 * attached, inflates the about layout, sends the toolbar back button to the activity's back
 * handling, and fills the body text view from the about string resource.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.TextViewEx;
import com.galteto.rayanbook.helper.utils.mLocale;

public class AboutFragment extends BaseFragment
{
    /**
     * Set as the tag of the inflated root view, so that view carries this class's simple name.
     */
    public static String TAG = AboutFragment.class.getSimpleName();


    public AboutFragment() { }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(getActivity() != null)
        {
            // This runs before inflating, so the layout and the getString call below are resolved
            // after the locale is set.
            new mLocale().setLocale(getActivity().getBaseContext());
        }


        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.about_fragment, container, false);
        layout.setTag(TAG);


        layout.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null)
                {
                    getActivity().onBackPressed();
                }
            }
        });


        TextViewEx aboutTxt = (TextViewEx) layout.findViewById(R.id.bodyTxt);
        // The body is the about resource with one trailing newline. TextViewEx.setText takes an
        // extra boolean, passed as true here.
        String body = getString(R.string.about) + "\n";
        aboutTxt.setText(body, true);


        return  layout;
    }
}
