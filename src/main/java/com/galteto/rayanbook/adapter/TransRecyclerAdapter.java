/*
 * Shows a list of transaction records as cards in a RecyclerView, colouring each card by the sign
 * of its price and passing every displayed number through func.FarsiNum. The constructor attaches
 * a click listener to the given RecyclerView through ItemClickSupport. A click flips the item's
 * isDetailShowing flag and calls notifyItemChanged, which runs onBindViewHolder again for that row
 * so it shows or hides the detail layout. The transactions list is shared by reference with the
 * caller, and the Context is read through a WeakReference on every bind.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.TransactionListItem;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.func;

import java.lang.ref.WeakReference;
import java.util.List;

public class TransRecyclerAdapter extends RecyclerView.Adapter<TransRecyclerAdapter.ViewHolder> {
    /**
     * Held by reference, not copied. Each adapter position is used directly as an index into this
     * list, so its contents must match what getItemCount last reported.
     */
    public List<TransactionListItem> transactions;
    /**
     * Dereferenced with get() for every colour and string lookup in onBindViewHolder, so binding
     * relies on it still pointing at a live Context.
     */
    public WeakReference<Context> contextWeakReference;

    /**
     * Caches the child views of one inflated transaction_list_item layout, so each bind only sets
     * colours, texts and visibility.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        public CardView transCard;
        public TextView peigiri;
        public RelativeLayout giftLayout;
        public TextView price;
        public RelativeLayout detailLayout;
        public TextView gift;
        public ImageView priceIcon;
        public TextView time;
        public TextView date;
        public ViewHolder(View itemView) {
            super(itemView);

            transCard = (CardView) itemView.findViewById(R.id.transCard);
            giftLayout = (RelativeLayout) itemView.findViewById(R.id.giftLayout);
            peigiri = (TextView) itemView.findViewById(R.id.peigiri);
            price = (TextView) itemView.findViewById(R.id.priceTxt);
            priceIcon = (ImageView) itemView.findViewById(R.id.priceIcon);
            date = (TextView) itemView.findViewById(R.id.datext);
            time = (TextView) itemView.findViewById(R.id.timeTxt);
            detailLayout = (RelativeLayout) itemView.findViewById(R.id.detailLayout);
            gift = (TextView) itemView.findViewById(R.id.giftTxt);

        }
    }
    /**
     * The click listener is attached to transListView here, so creating the adapter also wires up
     * the row clicks of that RecyclerView.
     */
    public TransRecyclerAdapter(final WeakReference<Context> context, List<TransactionListItem> transactions, RecyclerView transListView) {
        this.transactions = transactions;
        this.contextWeakReference = context;

        ItemClickSupport.addTo(transListView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {

                    // The flag lives on the data item, not on the view, so the expanded state
                    // survives view recycling. For example, a row at position 3 with false becomes
                    // true, and its next bind shows detailLayout.
                    TransRecyclerAdapter.this.transactions.get(position).isDetailShowing = !TransRecyclerAdapter.this.transactions.get(position).isDetailShowing;

                    // Rebinds only this row, where onBindViewHolder reads the new flag.
                    notifyItemChanged(position);

            }
        });
    }


    @Override
    public TransRecyclerAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.transaction_list_item, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(TransRecyclerAdapter.ViewHolder holder, int position) {

        // A price that starts with "-" or equals exactly "0" gets the blue scheme and the down
        // arrow. Any other string, including "00", gets the teal scheme and the up arrow.
        if(transactions.get(position).price.startsWith("-") || transactions.get(position).price.equals("0")){
            holder.transCard.setCardBackgroundColor(ContextCompat.getColor(contextWeakReference.get(), R.color.light_blue_200));
            holder.price.setTextColor(ContextCompat.getColor(contextWeakReference.get(), R.color.light_blue_900));
            holder.priceIcon.setImageResource(R.drawable.ic_arrow_down_drop_circle_outline);
            holder.priceIcon.setColorFilter(ContextCompat.getColor(contextWeakReference.get(), R.color.light_blue_900));

            holder.date.setTextColor(ContextCompat.getColor(contextWeakReference.get(), R.color.light_blue_800));
            holder.time.setTextColor(ContextCompat.getColor(contextWeakReference.get(), R.color.light_blue_800));
            holder.peigiri.setTextColor(ContextCompat.getColor(contextWeakReference.get(), R.color.light_blue_900));

            // For a negative price the leading minus is removed and "-" is placed after the
            // digits, before a fixed currency suffix. For example, "-5000" becomes
            // FarsiNum("5000") followed by "- " and the suffix. A zero price keeps "0" and the
            // suffix, separated by a single space.
            if(transactions.get(position).price.startsWith("-")){
                holder.price.setText(func.FarsiNum(transactions.get(position).price.substring(1)) + "- \u0631\u064a\u0627\u0644");
            } else {
                holder.price.setText(func.FarsiNum(transactions.get(position).price) + " \u0631\u064a\u0627\u0644");
            }
        } else {
            // Each branch sets the same card colour, icon, tint and text colours, because a
            // recycled holder keeps whatever the previous row set.
            holder.transCard.setCardBackgroundColor(ContextCompat.getColor(contextWeakReference.get(), R.color.teal_A400));
            holder.price.setTextColor(ContextCompat.getColor(contextWeakReference.get(), R.color.teal_900));
            holder.priceIcon.setImageResource(R.drawable.ic_arrow_up_drop_circle_outline);
            holder.priceIcon.setColorFilter(ContextCompat.getColor(contextWeakReference.get(), R.color.teal_900));

            // Unlike the blue branch, this branch takes the currency word from the R.string.rials
            // resource.
            holder.price.setText(func.FarsiNum(transactions.get(position).price) + " " + contextWeakReference.get().getString(R.string.rials));
            holder.date.setTextColor(ContextCompat.getColor(contextWeakReference.get(), R.color.teal_800));
            holder.time.setTextColor(ContextCompat.getColor(contextWeakReference.get(), R.color.teal_800));
            holder.peigiri.setTextColor(ContextCompat.getColor(contextWeakReference.get(), R.color.teal_900));
        }
        // A gift of exactly "0" hides the gift row with GONE, so the row takes no space. Any other
        // value is shown as amount, currency and gift label.
        if(!transactions.get(position).gift.equals("0")){
            holder.giftLayout.setVisibility(View.VISIBLE);
            holder.gift.setText(func.FarsiNum(transactions.get(position).gift) + " " + contextWeakReference.get().getString(R.string.rials) + " " + contextWeakReference.get().getString(R.string.gift_credit));
        } else {
            holder.giftLayout.setVisibility(View.GONE);
        }

        // Each label comes from a string resource and is followed by ": " and the value after
        // FarsiNum conversion.
        holder.date.setText(contextWeakReference.get().getString(R.string.date) + ": " + func.FarsiNum(transactions.get(position).date));
        holder.time.setText(contextWeakReference.get().getString(R.string.time) + ": " + func.FarsiNum(transactions.get(position).time));
        holder.peigiri.setText(contextWeakReference.get().getString(R.string.code_peigiri) + ": " + func.FarsiNum(transactions.get(position).peigiri));

        // Both visibilities are set explicitly so that a recycled holder does not keep the
        // previous row's expanded state.
        if(transactions.get(position).isDetailShowing) {
            holder.detailLayout.setVisibility(View.VISIBLE);
        } else {
            holder.detailLayout.setVisibility(View.GONE);
        }

    }

    @Override
    public int getItemCount() {
        // Reads the size of the shared list at call time.
        return transactions.size();
    }
}
