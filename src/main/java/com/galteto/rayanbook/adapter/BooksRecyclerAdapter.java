/*
 * Binds book rows for a RecyclerView. Each row shows a title and author, a cover image with a text
 * title as fallback, ebook/physical indicator tints, and a free or discount badge. The cover is
 * first requested from Picasso's offline cache only. CoverLoadCallback hides the fallback title on
 * success, or retries from the network and hands off to CoverTitleHider. Ownership comes from an
 * ActiveAndroid lookup in MyBooks on every bind, and SessionManager decides whether the indicators
 * are shown.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;
import androidx.vectordrawable.graphics.drawable.VectorDrawableCompat;

import com.activeandroid.query.Select;
import com.galteto.rayanbook.DBOs.MyBooks;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookListItem;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.func;
import com.squareup.picasso.Callback;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

import java.lang.ref.WeakReference;
import java.util.List;

import me.grantland.widget.AutofitTextView;

public class BooksRecyclerAdapter extends RecyclerView.Adapter<BooksRecyclerAdapter.ViewHolder> {

    public List<BookListItem> books;
    public WeakReference<Context> contextRef; //This used for provide the current context to this class.
    public SessionManager sessionManager;

    /**
     * The context is held weakly, so every tint and drawable lookup calls contextRef.get().
     * Binding therefore needs that context to still be reachable. The same reference is handed to
     * SessionManager.
     */
    public BooksRecyclerAdapter(WeakReference<Context> weakContext, List<BookListItem> bookList) {
        books = bookList;
        contextRef = weakContext;
        sessionManager = new SessionManager(contextRef);
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View rowview = inflater.inflate(R.layout.book_list_item, parent, false);
        return new ViewHolder(rowview);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {

        final BookListItem bookListItem = books.get(position);

        holder.titleView.setText(func.FarsiNum(bookListItem.getTitle()));
        holder.authorView.setText(func.FarsiNum(bookListItem.getAuthor()));
        // Holders are recycled, so each bind resets the default cover and re-shows the cover title
        // before the new load. Otherwise a previous book's cover, or its hidden title, would carry
        // over.
        holder.coverView.setImageResource(R.drawable.default_cover_new);
        holder.coverTitleView.setVisibility(View.VISIBLE);
        holder.coverTitleView.setText(bookListItem.title);
        Callback listener = new CoverLoadCallback(this, holder, bookListItem);

        // The OFFLINE policy reads only Picasso's caches. A miss calls CoverLoadCallback.onError,
        // which reloads from the network. The "vitrin" tag groups these requests so they can be
        // paused or cancelled together.
        Picasso.get().load(bookListItem.coverUrl)
                .networkPolicy(NetworkPolicy.OFFLINE)
                .tag("vitrin")
                .placeholder(R.drawable.default_cover_new).into(holder.coverView, listener);

        // Tint the ebook/physical indicators according to the available version type
        if (bookListItem.version_type == AppConfig.VERSION_TYPE_ONLY_EBOOK) {
            holder.physicalIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.grey_400));
            holder.ebookIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.colorPrimary));
        } else if (bookListItem.version_type == AppConfig.VERSION_TYPE_ONLY_PHYSICAL) {
            holder.ebookIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.grey_400));
            holder.physicalIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.colorPrimary));
        } else if (bookListItem.version_type == AppConfig.VERSION_TYPE_NONE) {
            holder.ebookIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.grey_400));
            holder.physicalIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.grey_400));
        } else if (bookListItem.version_type == AppConfig.VERSION_TYPE_BOTH) {
            holder.ebookIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.colorPrimary));
            holder.physicalIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.colorPrimary));
        }

        // A synchronous single-row query runs for every bound row. A non-null result means the
        // book is in MyBooks.
        MyBooks ownedBook = new Select()
                .from(MyBooks.class)
                .where("Bookid = ?", bookListItem.Bookid)
                .executeSingle();

        // This runs after the version tint, so an owned book's ebook icon shows the owned colour
        // whatever version_type chose.
        if (ownedBook != null) {
            holder.ebookIcon.setColorFilter(ContextCompat.getColor(contextRef.get(), R.color.zoombgcolor));
        }

        // The badge is cleared first because a recycled holder may still show a previous row's
        // badge, and none of the branches below may match.
        holder.freeIconView.setImageResource(0);
        // Badge priority is free, then ebook discount, then physical discount, and only the first
        // matching branch sets an icon. For example, digitalPrice "0" with version BOTH shows the
        // free icon even when Price0 holds a discount.
        if (bookListItem.digitalPrice.equals("0") && (bookListItem.version_type == AppConfig.VERSION_TYPE_BOTH || bookListItem.version_type == AppConfig.VERSION_TYPE_ONLY_EBOOK)) {
            holder.freeIconView.setImageDrawable(
                    VectorDrawableCompat.create(contextRef.get().getResources(), R.drawable.ic_icon_free, null));
        } else if (!bookListItem.digitalPrice0.isEmpty() && !bookListItem.digitalPrice0.equals("0") && !bookListItem.digitalPrice0.equals("-") && (bookListItem.version_type == AppConfig.VERSION_TYPE_BOTH || bookListItem.version_type == AppConfig.VERSION_TYPE_ONLY_EBOOK)) {
            holder.freeIconView.setImageDrawable(
                    VectorDrawableCompat.create(contextRef.get().getResources(), R.drawable.ic_icon_discount, null));
        } else if (!bookListItem.Price0.isEmpty() && !bookListItem.Price0.equals("0") && !bookListItem.Price0.equals("-") && (bookListItem.version_type == AppConfig.VERSION_TYPE_BOTH || bookListItem.version_type == AppConfig.VERSION_TYPE_ONLY_PHYSICAL)) {
            holder.freeIconView.setImageDrawable(
                    VectorDrawableCompat.create(contextRef.get().getResources(), R.drawable.ic_icon_discount, null));
        }

        // When ebooks are disabled in the session, the whole indicator row is removed from the
        // layout rather than just made invisible.
        if (!sessionManager.getEbookEnabled()) {
            holder.indicatorLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        return books.size();
    }

    /**
     * Child views are looked up once per inflated row, so binds avoid repeated findViewById calls.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView authorView;
        public ImageView coverView;
        public ImageView ebookIcon;
        public ImageView freeIconView;
        public ImageView physicalIcon;
        public AutofitTextView coverTitleView;

        public LinearLayout indicatorLayout;

        public ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.book_title);
            coverView = view.findViewById(R.id.book_cover);
            ebookIcon = view.findViewById(R.id.ebook_item_icon);
            physicalIcon = view.findViewById(R.id.physical_item_icon);
            indicatorLayout = view.findViewById(R.id.indicatorlayout);
            authorView = view.findViewById(R.id.book_author);
            freeIconView = view.findViewById(R.id.freeIcon);
            coverTitleView = view.findViewById(R.id.cover_title);
        }
    }

}
