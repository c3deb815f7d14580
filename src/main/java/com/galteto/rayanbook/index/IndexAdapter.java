/*
 * Binds index items to index_list_row views with a title and a star button that mirrors each
 * item's favourite flag, and reports row taps with the adapter position. The click listener is
 * held only through a WeakReference. Once nothing else keeps the listener reachable, it can be
 * collected and taps are then silently ignored.
 */
package com.galteto.rayanbook.index;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.galteto.rayanbook.R;
import com.sackcentury.shinebuttonlib.ShineButton;

import java.lang.ref.WeakReference;
import java.util.List;

public class IndexAdapter
    extends RecyclerView.Adapter<IndexAdapter.ViewHolder> {

  public List<index> items;

  public IndexAdapter(Context context, List<index> items) {
    this.items = items;
  }

  /**
   * Returns the raw reference, so callers must cast get() to OnItemClickListener.
   */
  public static WeakReference getClickListenerRef(IndexAdapter adapter) {
    return adapter.clickListenerRef;
  }

  @NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
    Context context = parent.getContext();
    LayoutInflater inflater = LayoutInflater.from(context);

    View indexView = inflater.inflate(R.layout.index_list_row, parent, false);

    return new ViewHolder(indexView);
  }

  @Override public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

    holder.indexTitle.setText(items.get(position).getTitle());

    ShineButton starShine = holder.starShine;

    // Both branches set the star because rows are recycled and would otherwise keep the previous
    // item's state. isFavorite must not be null here, because == 1 unboxes it.
    if (items.get(position).getIsFavorite() == 1) {
      starShine.setChecked(true, false);
    } else {
      starShine.setChecked(false, false);
    }
  }

  @Override public int getItemCount() {
    return items.size();
  }

  public class ViewHolder extends RecyclerView.ViewHolder {
    public TextView indexTitle;
    public ShineButton starShine;

    public ViewHolder(View itemView) {
      super(itemView);
      indexTitle = itemView.findViewById(R.id.index_title);
      starShine = itemView.findViewById(R.id.favStarImageBtn);
      itemView.setOnClickListener(new View.OnClickListener() {
        @Override public void onClick(View v) {
          if (getClickListenerRef(IndexAdapter.this).get() != null) {
            int position = getAdapterPosition();
            if (position != RecyclerView.NO_POSITION) {
              ((OnItemClickListener) getClickListenerRef(IndexAdapter.this).get()).onItemClick(itemView, position);
            }
          }
        }
      });
    }
  }

  /**
   * Starts as a reference to null, so get() returns null until a listener is set.
   */
  public WeakReference<OnItemClickListener> clickListenerRef = new WeakReference<>(null);

  public interface OnItemClickListener {
    void onItemClick(View itemView, int position);
  }

  public void setOnItemClickListener(OnItemClickListener listener) {
    clickListenerRef = new WeakReference<>(listener);
  }
}
