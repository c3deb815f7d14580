/*
 * Lists downloadable books with one progress button per row, whose label follows the item's
 * download status and whose progress follows its downloadProgress. Button taps go to one listener
 * held in a static field, so setting it on any adapter instance replaces it for all of them. Rows
 * read the caller's list, so the caller must change it and notify the adapter for the buttons to
 * update.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.dd.processbutton.iml.ActionProcessButton;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.downloadListItem;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.helper.utils.func;

import java.util.List;

public class DownloadsRecyclerAdapter extends RecyclerView.Adapter<DownloadsRecyclerAdapter.ViewHolder>{

    public List<downloadListItem> downloads;
    /**
     * Static, so one listener is shared by every instance of this adapter and stays set after an
     * adapter is discarded.
     */
    public static OnItemClickListener itemClickListener;
    /////////////////////////////////////////////////////
    public static class ViewHolder extends RecyclerView.ViewHolder{
        public TextView downloadTitle;
        public ActionProcessButton dlButton;
        public CardView downloadCard;

        public ViewHolder(final View itemView) {
            super(itemView);
            downloadTitle = (TextView) itemView.findViewById(R.id.downloadTitle);
            dlButton = (ActionProcessButton) itemView.findViewById(R.id.processButton);
            // Progress mode lets setProgress in onBindViewHolder fill the button.
            dlButton.setMode(ActionProcessButton.Mode.PROGRESS);
            downloadCard = (CardView) itemView.findViewById(R.id.downloadCard);
            dlButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Taps are ignored until a listener has been set.
                    if (getItemClickListener() != null) {
                        int pos = getAdapterPosition();
                        // NO_POSITION is returned while the row is being removed or laid out, and
                        // such taps are dropped.
                        if (pos != RecyclerView.NO_POSITION)
                            getItemClickListener().onItemClick(itemView, pos);
                    }
                }
            });
        }//ENDCONSTRUCT
    }//VIEWHOLDER
    /////////////////////////////////////////////////////
    public DownloadsRecyclerAdapter(Context mcontext,List<downloadListItem> items) {
        downloads = items;
    }//ENDCONSTRUCT
    @Override
    public int getItemCount() {
        return downloads.size();
    }
    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
        viewHolder.downloadTitle.setText(func.FarsiNum(downloads.get(position).title));

        // Each status constant picks one label. A status outside these six leaves whatever text
        // the recycled button last had.
        if(downloads.get(position).downloadStatus == AppConfig.DOWNLOAD_STATUS_DOWNLOADED)
            viewHolder.dlButton.setText(R.string.read_book);
        else if(downloads.get(position).downloadStatus == AppConfig.DOWNLOAD_STATUS_FAILED)
            viewHolder.dlButton.setText(R.string.try_again);
        else if(downloads.get(position).downloadStatus == AppConfig.DOWNLOAD_STATUS_NOT_DOWNLOADED)
            viewHolder.dlButton.setText(R.string.download);
        else if(downloads.get(position).downloadStatus == AppConfig.DOWNLOAD_STATUS_PENDING)
            viewHolder.dlButton.setText(R.string.in_download_que);
        else if(downloads.get(position).downloadStatus == AppConfig.DOWNLOAD_STATUS_ISDOWNLOADING)
            viewHolder.dlButton.setText(R.string.downloading);
        else if(downloads.get(position).downloadStatus == AppConfig.DOWNLOAD_STATUS_PAUSED)
            viewHolder.dlButton.setText(R.string.continuedl);

        // Progress is applied only when non-null; otherwise the button keeps its previous
        // progress.
        if(downloads.get(position).downloadProgress!=null){
            viewHolder.dlButton.setProgress(downloads.get(position).downloadProgress);
        }
    }
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Create new views (invoked by the layout manager)
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.download_list_item, parent, false);
        // Return a new holder instance
        return new ViewHolder(view);

    }
    /**
     * Writes the static field, so it changes the listener for every instance.
     */
    public void setOnItemClickListener(DownloadsRecyclerAdapter.OnItemClickListener itemClickListener) {
        this.itemClickListener = itemClickListener;
    }
    public static OnItemClickListener getItemClickListener() {
        return itemClickListener;
    }
    /**
     * Receives the tapped row's view and its adapter position.
     */
    public interface OnItemClickListener {
        public void onItemClick(View itemView, int position);
    }
}//CLASS
