// Stand-in for the library com.thoughtbot:expandablerecyclerview, whose only served build (1.0) is
// made for the pre-AndroidX support RecyclerView: the row of a group. A tap on the row expands or
// collapses the group; expand() and collapse() are called when it does and when the row is bound.
package com.thoughtbot.expandablerecyclerview.viewholders;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public abstract class GroupViewHolder extends RecyclerView.ViewHolder {
    public GroupViewHolder(View itemView) {
        super(itemView);
    }

    public void expand() {
    }

    public void collapse() {
    }
}
