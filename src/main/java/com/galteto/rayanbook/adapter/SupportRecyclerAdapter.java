/*
 * Shows support messages as text bubbles, choosing each bubble's background and side from the
 * item's type at bind time. The items list is held by reference and read by position for both
 * binding and counting.
 */
package com.galteto.rayanbook.adapter;

import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.SupportListItem;

import java.util.List;

public class SupportRecyclerAdapter extends RecyclerView.Adapter<SupportRecyclerAdapter.ViewHolder> {

    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView text;

        public ViewHolder(View view) {
            super(view);
            text = view.findViewById(R.id.title);

        }
    }

    public List<SupportListItem> items;

    public SupportRecyclerAdapter(List<SupportListItem> items){
        this.items = items;
    }

    // Create new views (invoked by the layout manager)
    @Override
    @NonNull
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View v = inflater.inflate(R.layout.support_list_item, parent, false);
        return new ViewHolder(v);
    }

    // Replace the contents of a view (invoked by the layout manager)
    @Override
    public void onBindViewHolder(@NonNull final SupportRecyclerAdapter.ViewHolder holder, int position) {

        holder.text.setText(items.get(position).text);

        // type 1: gray bubble on the right, others: yellow bubble on the left
        if (items.get(position).type == 1){
            // Both branches set the background and gravity every time, so a recycled holder never
            // keeps the other type's look.
            holder.text.setBackgroundResource(R.drawable.gray_very_round);
            // The cast requires the text view's layout params in support_list_item to be
            // FrameLayout.LayoutParams; any other kind makes it throw ClassCastException.
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)holder.text.getLayoutParams();
            params.gravity = Gravity.RIGHT;
            // Reassigning the params is what requests a new layout; changing gravity on the params
            // object alone does not move the view.
            holder.text.setLayoutParams(params);
        }
        else{
            holder.text.setBackgroundResource(R.drawable.yellow_very_round);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams)holder.text.getLayoutParams();
            // Gravity.LEFT and Gravity.RIGHT are absolute, so the sides do not swap in a
            // right-to-left layout.
            params.gravity = Gravity.LEFT;
            holder.text.setLayoutParams(params);
        }
    }

    // Return the size of your dataset (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

}
