/*
 * Handles the second stage of cover loading after the offline request. On success it hides the
 * fallback text title. On error it reloads the cover from the network into the same holder, with a
 * CoverTitleHider as the callback.
 */
package com.galteto.rayanbook.adapter;

import android.view.View;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookListItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class CoverLoadCallback implements Callback {
    public final BooksRecyclerAdapter.ViewHolder holder;
    public final BookListItem item;
    public CoverLoadCallback(BooksRecyclerAdapter adapter, BooksRecyclerAdapter.ViewHolder holder, BookListItem item) {
        this.holder = holder;
        this.item = item;
    }
    @Override
    public void onSuccess() {
        // The real cover is now showing, so the text title over the placeholder is hidden.
        holder.coverTitleView.setVisibility(View.GONE);
    }

    // The offline cache missed: retry loading the cover from the network
    @Override
    public void onError(Exception e) {
        Picasso.get().load(item.coverUrl).tag("vitrin")
                .placeholder(R.drawable.default_cover_new)
                .into(holder.coverView, new CoverTitleHider(this));
    }
}
