/*
 * Binds a list of city titles, which are displayed unchanged. It also gives FastScrollRecyclerView
 * a section label for each position, so the scroll bubble shows the first character of the row
 * under the thumb.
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
import com.simplecityapps.recyclerview_fastscroll.views.FastScrollRecyclerView;

import java.util.List;

public class CityListRecyclerAdapter extends RecyclerView.Adapter<CityListRecyclerAdapter.ViewHolder> implements FastScrollRecyclerView.SectionedAdapter{

    public List<SimpleListItem> cities;

    public CityListRecyclerAdapter(List<SimpleListItem> data){
        cities = data;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        final View rowview = inflater.inflate(R.layout.city_list_item, parent, false);

        return new ViewHolder(rowview);
    }
    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        holder.Title.setText(cities.get(position).title);
    }

    @Override
    public int getItemCount() {
        return cities.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {

        public TextView Title;

        public ViewHolder(View view) {
            super(view);
            Title = view.findViewById(R.id.cityTitle);
        }
    }

    // First letter of the city title is shown in the fast-scroll bubble
    @NonNull
    @Override
    public String getSectionName(int position) {
        // substring(0,1) needs a non-empty title; an empty title throws
        // StringIndexOutOfBoundsException. A title that starts with a surrogate pair yields only
        // the first half of that pair.
        return cities.get(position).title.substring(0,1);
    }
}
