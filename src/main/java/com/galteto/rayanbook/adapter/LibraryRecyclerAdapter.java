/*
 * Shows library books as covers loaded with Picasso, with the book title shown on each row until
 * its cover loads successfully. The context is held through a WeakReference and used only to get
 * the inflater for new rows. The books list is held by reference and read by position.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookListItem;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class LibraryRecyclerAdapter extends RecyclerView.Adapter<LibraryRecyclerAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public ImageView cover;
        public AutofitTextView title;

        public ViewHolder(View view) {
            super(view);
            cover = view.findViewById(R.id.book_cover);
            title = view.findViewById(R.id.title);
        }
    }

    public List<BookListItem> books;
    public WeakReference<Context> contextRef;

    public LibraryRecyclerAdapter(WeakReference<Context> context, List<BookListItem> books){
        this.books = books;
        this.contextRef = context;
    }

    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(contextRef.get());
        View v = inflater.inflate(R.layout.library_list_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull final LibraryRecyclerAdapter.ViewHolder holder, int position) {
        // the title stays visible until the cover has loaded
        holder.title.setText(books.get(position).title);
        // Set visible on every bind because a recycled holder may still have the title hidden from
        // an earlier successful load.
        holder.title.setVisibility(View.VISIBLE);
        // The "library" tag groups these requests so Picasso can pause or cancel them together by
        // that tag. The placeholder shows the default cover in the meantime, and onError keeps the
        // title visible as the only label.
        Picasso.get().load(books.get(position).coverUrl).tag("library").placeholder(R.drawable.default_cover_new).into(holder.cover, new Callback() {
            @Override
            public void onSuccess() {
                holder.title.setVisibility(View.GONE);
            }

            @Override
            public void onError(Exception e) {
            }
        });

    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return books.size();
    }

}
