/*
 * Handles the last stage of cover loading: once the network load succeeds, it hides the holder's
 * fallback title, reached through its CoverLoadCallback.
 */
package com.galteto.rayanbook.adapter;

import android.view.View;

import com.squareup.picasso.Callback;

public class CoverTitleHider implements Callback{
    public final CoverLoadCallback owner;
    public CoverTitleHider(CoverLoadCallback c) {
        owner = c;
    }
    @Override
    public void onSuccess() {
        owner.holder.coverTitleView.setVisibility(View.GONE);
    }

    @Override
    public void onError(Exception e) {

    }
}
