/*
 * Base class for the app's fragments: on attach it keeps the host as a FragmentNavigation when the
 * host implements that interface, which lets subclasses push another fragment.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.os.Bundle;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class BaseFragment extends Fragment
{
    public static final String ARGS_INSTANCE = "com.galteto.rayanbook";
    /**
     * Stays null when the host does not implement FragmentNavigation.
     */
    public BaseFragment.FragmentNavigation navigation;


    public interface FragmentNavigation
    {
        void pushFragment(Fragment fragment);
    }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        if (context instanceof  BaseFragment.FragmentNavigation)
        {
            navigation = (BaseFragment.FragmentNavigation)context;
        }
    }


    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
    }
}
