// Stand-in for the library com.thoughtbot:expandablerecyclerview, whose only served build (1.0) is
// made for the pre-AndroidX support RecyclerView: the row of a child item.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class ChildViewHolder extends RecyclerView.ViewHolder {
    public ChildViewHolder(View itemView) {
        super(itemView);
    }
}
