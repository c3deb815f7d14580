/*
 * Shows a list of page strings, one row per entry, in the pageNumber text of the fav_page_item
 * layout, converting each value with func.FarsiNum when it is bound. The pages list is kept by
 * reference, so the item count and binding always read its current contents.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.utils.func;

import java.util.List;

public class FavPagesRecyclerAdapter extends RecyclerView.Adapter<FavPagesRecyclerAdapter.ViewHolder> {

    public List<String> pages;

    public FavPagesRecyclerAdapter(Context context, List<String> pages) {
        this.pages = pages;
    }

    @Override
    public int getItemCount() {
        return pages.size();
    }

    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int i) {
        // Position i indexes pages directly, so the list must not shrink unless the adapter is
        // notified of the change.
        viewHolder.pagenumber.setText(func.FarsiNum(pages.get(i)));
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext())
                .inflate(R.layout.fav_page_item, viewGroup, false);

        return new ViewHolder(view);
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView pagenumber;


        public ViewHolder(View view) {
            super(view);
            pagenumber = view.findViewById(R.id.pageNumber);

        }
    }
}
