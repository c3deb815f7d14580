/*
 * Binds category rows, each showing a title and an item count. Both pass through func.FarsiNum
 * before display. The adapter only reads the list it is given and has no click handling or
 * selection.
 */
package com.galteto.rayanbook.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.SimpleListItem;
import com.galteto.rayanbook.helper.utils.func;

import java.util.List;

public class CatsRecyclerAdapter  extends RecyclerView.Adapter<CatsRecyclerAdapter.ViewHolder> {

    public List<SimpleListItem> categories;

    public CatsRecyclerAdapter(List<SimpleListItem> items) {
        categories = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View rowview = inflater.inflate(R.layout.cat_list_item, parent, false);
        return new ViewHolder(rowview);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        holder.titleView.setText(func.FarsiNum(categories.get(position).title));
        // Appending "" turns count into a String, so it can go through the same FarsiNum call as
        // the title.
        holder.countView.setText(func.FarsiNum(categories.get(position).count+""));
    }

    @Override
    public int getItemCount() {
        return categories.size();
    }

    /**
     * The title and count views are looked up once per inflated row.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView titleView;
        public TextView countView;

        public ViewHolder(View view) {
            super(view);
            titleView = view.findViewById(R.id.cat_title);
            countView = view.findViewById(R.id.count);
        }
    }

}
