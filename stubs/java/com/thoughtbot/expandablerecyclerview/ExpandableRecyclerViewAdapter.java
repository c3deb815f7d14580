// Stand-in for the library com.thoughtbot:expandablerecyclerview, whose only served build (1.0) is
// made for the pre-AndroidX support RecyclerView: shows the groups as rows, all collapsed at first;
// a tap on a group row inserts its children below it, and another tap removes them.
package com.thoughtbot.expandablerecyclerview;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;
import com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder;
import com.thoughtbot.expandablerecyclerview.viewholders.GroupViewHolder;

import java.util.List;

public abstract class ExpandableRecyclerViewAdapter<GVH extends GroupViewHolder, CVH extends ChildViewHolder>
        extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private static final int CHILD = 1;
    private static final int GROUP = 2;

    private final List<? extends ExpandableGroup> groups;
    private final boolean[] expanded;

    public ExpandableRecyclerViewAdapter(List<? extends ExpandableGroup> groups) {
        this.groups = groups;
        this.expanded = new boolean[groups.size()];
    }

    public abstract GVH onCreateGroupViewHolder(ViewGroup parent, int viewType);

    public abstract CVH onCreateChildViewHolder(ViewGroup parent, int viewType);

    public abstract void onBindChildViewHolder(CVH holder, int flatPosition, ExpandableGroup group, int childIndex);

    public abstract void onBindGroupViewHolder(GVH holder, int flatPosition, ExpandableGroup group);

    @Override
    public int getItemCount() {
        int count = 0;
        for (int g = 0; g < groups.size(); g++) {
            count += 1 + (expanded[g] ? groups.get(g).getItems().size() : 0);
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        return locate(position)[1] < 0 ? GROUP : CHILD;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        if (viewType == GROUP) {
            final GVH holder = onCreateGroupViewHolder(parent, viewType);
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggle(holder);
                }
            });
            return holder;
        }
        return onCreateChildViewHolder(parent, viewType);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        int[] place = locate(position);
        ExpandableGroup group = groups.get(place[0]);
        if (place[1] < 0) {
            GVH groupHolder = (GVH) holder;
            onBindGroupViewHolder(groupHolder, position, group);
            if (expanded[place[0]]) {
                groupHolder.expand();
            } else {
                groupHolder.collapse();
            }
        } else {
            onBindChildViewHolder((CVH) holder, position, group, place[1]);
        }
    }

    private void toggle(GroupViewHolder holder) {
        int position = holder.getBindingAdapterPosition();
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        int g = locate(position)[0];
        int children = groups.get(g).getItems().size();
        expanded[g] = !expanded[g];
        if (expanded[g]) {
            notifyItemRangeInserted(position + 1, children);
            holder.expand();
        } else {
            notifyItemRangeRemoved(position + 1, children);
            holder.collapse();
        }
    }

    /**
     * The group index of a flat position, and its child index there (-1 for the group row).
     */
    private int[] locate(int flatPosition) {
        int flat = 0;
        for (int g = 0; g < groups.size(); g++) {
            if (flat == flatPosition) {
                return new int[]{g, -1};
            }
            flat++;
            if (expanded[g]) {
                int children = groups.get(g).getItems().size();
                if (flatPosition < flat + children) {
                    return new int[]{g, flatPosition - flat};
                }
                flat += children;
            }
        }
        throw new IndexOutOfBoundsException("position " + flatPosition);
    }
}
