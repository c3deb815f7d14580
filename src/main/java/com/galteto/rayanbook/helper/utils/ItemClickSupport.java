/*
 * Puts one shared click listener and one shared long-click listener on each item view of the
 * RecyclerView, both on the items present when the instance is made and on every item attached
 * later. A tap finds the item's ViewHolder and passes its adapter position to the listener set
 * through the chained setters. Setting a listener to null, or never setting it, makes taps on
 * items do nothing.
 */
package com.galteto.rayanbook.helper.utils;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.galteto.rayanbook.R;

/**
 * Click and long-click listeners for the items of a RecyclerView, reported with the item's adapter
 * position. One instance per RecyclerView is kept in the view's R.id.item_click_support tag, so a
 * second addTo on the same view returns it and both listeners stay set.
 */
public class ItemClickSupport {

    /**
     * position comes from getAdapterPosition, so it can be RecyclerView.NO_POSITION while the
     * adapter has changes not yet laid out.
     */
    public interface OnItemClickListener {
        void onItemClicked(RecyclerView recyclerView, int position, View v);
    }

    public interface OnItemLongClickListener {
        boolean onItemLongClicked(RecyclerView recyclerView, int position, View v);
    }

    private final RecyclerView recyclerView;
    private OnItemClickListener onItemClickListener;
    private OnItemLongClickListener onItemLongClickListener;

    private final View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (onItemClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                onItemClickListener.onItemClicked(recyclerView, holder.getAdapterPosition(), v);
            }
        }
    };

    private final View.OnLongClickListener onLongClickListener = new View.OnLongClickListener() {
        @Override
        public boolean onLongClick(View v) {
            if (onItemLongClickListener != null) {
                RecyclerView.ViewHolder holder = recyclerView.getChildViewHolder(v);
                return onItemLongClickListener.onItemLongClicked(recyclerView, holder.getAdapterPosition(), v);
            }
            // With no long-click listener the long press is left unconsumed, as a plain view would
            // leave it.
            return false;
        }
    };

    private ItemClickSupport(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
        // The tag is set first so that addTo on the same view finds this instance instead of
        // making another.
        recyclerView.setTag(R.id.item_click_support, this);
        // Items already on screen get the listeners now; later ones when they are attached.
        for (int i = 0; i < recyclerView.getChildCount(); i++) {
            recyclerView.getChildAt(i).setOnClickListener(onClickListener);
            recyclerView.getChildAt(i).setOnLongClickListener(onLongClickListener);
        }
        // Recycled views are attached again and get the same listener objects each time, so there
        // is nothing to undo on detach.
        recyclerView.addOnChildAttachStateChangeListener(new RecyclerView.OnChildAttachStateChangeListener() {
            @Override
            public void onChildViewAttachedToWindow(View view) {
                view.setOnClickListener(onClickListener);
                view.setOnLongClickListener(onLongClickListener);
            }

            @Override
            public void onChildViewDetachedFromWindow(View view) {
            }
        });
    }

    public static ItemClickSupport addTo(RecyclerView view) {
        ItemClickSupport support = (ItemClickSupport) view.getTag(R.id.item_click_support);
        if (support == null)
            support = new ItemClickSupport(view);
        return support;
    }

    /**
     * Returns this so the setters can be chained after addTo.
     */
    public ItemClickSupport setOnItemClickListener(OnItemClickListener listener) {
        onItemClickListener = listener;
        return this;
    }

    public ItemClickSupport setOnItemLongClickListener(OnItemLongClickListener listener) {
        onItemLongClickListener = listener;
        return this;
    }
}
