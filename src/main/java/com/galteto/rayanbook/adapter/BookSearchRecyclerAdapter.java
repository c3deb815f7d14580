/*
 * Shows search results in a RecyclerView with one row per BookSearchListItem and no click
 * handling. Each row shows the title, band, page number and description, each passed through
 * func.FarsiNum, except that a band id of "-" is shown as a single space. The list is held by
 * reference, so the caller's later edits appear once the adapter is notified.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.BookSearchListItem;
import com.galteto.rayanbook.helper.utils.func;

import java.util.List;

public class BookSearchRecyclerAdapter extends RecyclerView.Adapter<BookSearchRecyclerAdapter.ViewHolder> {

    public List<BookSearchListItem> items;
    public Context context;

    public BookSearchRecyclerAdapter(Context context, List<BookSearchListItem> items) {
        this.items = items;
        this.context = context;
    }
    @Override
    public int getItemCount() {
        return items.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView Title;
        public TextView Band;
        public TextView PageNumber;
        public TextView desc;

        public ViewHolder(View v) {
            super(v);
            Title = (TextView) v.findViewById(R.id.titleTxt);
            Band = (TextView) v.findViewById(R.id.bandTxt);
            PageNumber = (TextView) v.findViewById(R.id.pageNumberTxt);
            desc = (TextView) v.findViewById(R.id.descTxt);
        }
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        holder.Title.setText(func.FarsiNum(items.get(position).title));
        // A bandid of "-" becomes a blank; a null bandid throws NullPointerException when equals
        // is called on it.
        if(items.get(position).bandid.equals("-"))
            holder.Band.setText(" ");
        else
            holder.Band.setText(func.FarsiNum("" + items.get(position).bandid));
        // The page label and number go on two lines; pagenumber must be non-null because toString
        // is called on it.
        holder.PageNumber.setText(context.getString(R.string.page) + "\n" + func.FarsiNum(items.get(position).pagenumber.toString()));
        holder.desc.setText(func.FarsiNum(items.get(position).desc));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent,
                                         int viewType) {
        // Inflation uses the parent's context, while binding uses the stored context for the page
        // label.
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.book_search_item, parent, false);

        return new ViewHolder(v);
    }
}
