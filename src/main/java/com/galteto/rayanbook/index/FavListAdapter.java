/*
 * Binds a list of index items to fav_list_row views, showing each item's title and page number,
 * and reports taps and long presses with the adapter position. Both listeners are static fields,
 * so every FavListAdapter instance shares them and the last setter call wins. The static
 * ViewHolder reads them through the static getters at the moment of the click, not at bind time.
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

import java.util.List;

public class FavListAdapter
    extends RecyclerView.Adapter<FavListAdapter.ViewHolder> {

public List<index> items;

public FavListAdapter(Context context, List<index> items) {
  // The list is kept by reference, so later changes to it show up only after the adapter is
  // notified.
  this.items = items;
}

@NonNull @Override public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
  Context context = parent.getContext();
  LayoutInflater inflater = LayoutInflater.from(context);

  View indexView = inflater.inflate(R.layout.fav_list_row, parent, false);

  return new FavListAdapter.ViewHolder(indexView);
}

@Override public void onBindViewHolder(@NonNull ViewHolder holder, int position) {

  holder.favTitle.setText(items.get(position).getTitle());

  // Concatenating with an empty string turns the Integer into text. Passed alone, it would pick
  // setText(int), which treats the number as a resource id. A null page number shows as "null".
  holder.pageNumber.setText(items.get(position).getpageNumber() + "");
}

@Override public int getItemCount() {
  return items.size();
}

public static class ViewHolder extends RecyclerView.ViewHolder {
  public TextView favTitle;
  public TextView pageNumber;

  public ViewHolder(View itemView) {
    super(itemView);
    favTitle = itemView.findViewById(R.id.fav_title);
    pageNumber = itemView.findViewById(R.id.pageNumberFav);
    itemView.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        if (FavListAdapter.getOnItemClickListener() != null) {
          int position = getAdapterPosition();
          // NO_POSITION occurs when the item was removed, or when the data changed and layout has
          // not yet run; in that case the click is dropped.
          if (position != RecyclerView.NO_POSITION) {
            FavListAdapter.getOnItemClickListener().onItemClick(itemView, position);
          }
        }
      }
    });
    itemView.setOnLongClickListener(new View.OnLongClickListener() {
      @Override public boolean onLongClick(View v) {
        if (FavListAdapter.getOnLongItemClickListener() != null){
          int position = getAdapterPosition();
          if (position != RecyclerView.NO_POSITION) {
            FavListAdapter.getOnLongItemClickListener().onLongItemClick(itemView, position);
          }
        }
        // Returning false reports the long press as not consumed.
        return false;
      }
    });
  }
}

  public static OnItemClickListener itemClickListener;

  public static OnItemClickListener getOnItemClickListener() {
    return itemClickListener;
  }

  public interface OnItemClickListener {
    void onItemClick(View itemView, int position);
  }

  public void setOnItemClickListener(OnItemClickListener clickListener) {
    itemClickListener = clickListener;
  }

  public static OnLongItemClickListener longItemClickListener;

  public static OnLongItemClickListener getOnLongItemClickListener() {
    return longItemClickListener;
  }

  public interface OnLongItemClickListener {
    void onLongItemClick(View itemView, int position);
  }

  public void setOnLongItemClickListener(OnLongItemClickListener longClickListener) {
    longItemClickListener = longClickListener;
  }

}
