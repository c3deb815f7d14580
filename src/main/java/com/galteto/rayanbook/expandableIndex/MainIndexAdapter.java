/*
 * Drives an expandable table of contents for a digital book, where groups become header rows and
 * their IndexItem children become clickable entries. Tapping an entry starts CurlRtlActivity with
 * the entry's fileName as "pageNumber" and the stored book id as "digitalBookid". The groups list
 * goes to the library superclass, which tracks expansion and maps flat positions to group and
 * child indices.
 */
package com.galteto.rayanbook.expandableIndex;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.galteto.rayanbook.Activities.CurlRtlActivity;
import com.galteto.rayanbook.R;
import com.thoughtbot.expandablerecyclerview.ExpandableRecyclerViewAdapter;
import com.thoughtbot.expandablerecyclerview.models.ExpandableGroup;

import java.util.List;

public class MainIndexAdapter extends ExpandableRecyclerViewAdapter<GroupViewHolder, ChildViewHolder> {
    
    public String digitalBookId;
    /**
     * Used to start CurlRtlActivity from the click listeners.
     */
    public Context context;

    public MainIndexAdapter(Context context, String digitalBookid, List<? extends ExpandableGroup> groups) {
        super(groups);
        this.digitalBookId = digitalBookid;
        this.context = context;
    }

    @Override
    public GroupViewHolder onCreateGroupViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.index_group, parent, false);
        return new GroupViewHolder(view);
    }
    
    @Override
    public ChildViewHolder onCreateChildViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.index_item, parent, false);
        return new ChildViewHolder(view);
    }

    @Override
    public void onBindChildViewHolder(ChildViewHolder holder, int flatPosition, ExpandableGroup group, int childIndex) {
        // The cast is unconditional, so every group passed to the constructor must be an
        // IndexGroup, or binding throws ClassCastException.
        final IndexGroup indexGroup = (IndexGroup) group;
        final IndexItem item = indexGroup.getItems().get(childIndex);
        holder.setEntry(item.getName(), item.getPageNumber());
        // A new listener is set on each bind and replaces the one from the row's previous binding,
        // so a recycled row opens its current entry.
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(context, CurlRtlActivity.class);
                // The extra named pageNumber carries fileName, not the displayed page number. For
                // example, an item built as IndexItem("Intro", 5, 3) shows 5 but opens page 3.
                i.putExtra("pageNumber", item.getfileName());
                i.putExtra("digitalBookid", digitalBookId);
                context.startActivity(i);
            }
        });
    }

    @Override
    public void onBindGroupViewHolder(GroupViewHolder holder, int flatPosition, ExpandableGroup group) {
        holder.setGroupTitle(group);
    }
}
