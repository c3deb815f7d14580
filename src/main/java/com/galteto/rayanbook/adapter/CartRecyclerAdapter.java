/*
 * Lists cart entries with a cover, title and price, a quantity picker for physical items, a status
 * check or error message, and a selection highlight. Selection is a list of keys changed through
 * toggleSelection and matched against each item's Key during binding. A quantity change is written
 * to CartTable and to the in-memory item, then the hosting CartActivity recomputes prices and the
 * total. The minus icon asks the activity to delete the entry. Both callbacks cast the context to
 * CartActivity, so it must be one.
 */
package com.galteto.rayanbook.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Update;
import com.galteto.rayanbook.Activities.CartActivity;
import com.galteto.rayanbook.DBOs.CartTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.CartListItem;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.helper.utils.func;
import com.squareup.picasso.Picasso;
import com.travijuu.numberpicker.library.Enums.ActionEnum;
import com.travijuu.numberpicker.library.Interface.ValueChangedListener;
import com.travijuu.numberpicker.library.NumberPicker;

import java.util.ArrayList;
import java.util.List;

public class CartRecyclerAdapter extends RecyclerView.Adapter<CartRecyclerAdapter.ListItemViewHolder> {

    public List<CartListItem> items;
    public Context context;
    /**
     * Holds the keys of selected items, which binding compares by string form against
     * CartListItem.Key. toggleSelection keeps it free of duplicates.
     */
    public List<Integer> selectedKeys;

    public CartRecyclerAdapter(List<CartListItem> items, Context context) {
        this.context = context;
        this.items = items;
        this.selectedKeys = new ArrayList<>();
    }

    /**
     * These static accessors let the anonymous listeners in onBindViewHolder reach the adapter's
     * context and list through CartRecyclerAdapter.this.
     */
    public static Context getContext(CartRecyclerAdapter adapter) {
        return adapter.context;
    }

    public static List getItems(CartRecyclerAdapter adapter) {
        return adapter.items;
    }

    public void clearSelections() {
        selectedKeys.clear();
        notifyDataSetChanged();
    }

    // Return the size of your data set (invoked by the layout manager)
    @Override
    public int getItemCount() {
        return items.size();
    }

    public int getSelectedItemCount() {
        return selectedKeys.size();
    }

    /**
     * Returns the live list, so a caller's changes affect which rows are highlighted on the next
     * bind.
     */
    public List<Integer> getSelectedItems() {
        return selectedKeys;
    }

    /**
     * Adds pos if it is absent and removes it if present. Because pos is an Integer, remove uses
     * the List.remove(Object) overload and drops the matching value, not the element at that
     * index. For example, keys [5, 2] with pos 2 leave [5]. Every toggle rebinds all rows.
     */
    public void toggleSelection(Integer pos) {
        boolean found = false;

        for (Integer i : selectedKeys) {
            if (i.toString().equals(pos.toString())) {
                found = true;
            }
        }
        if (found) {
            selectedKeys.remove(pos);
        } else {
            selectedKeys.add(pos);
        }
        notifyDataSetChanged();
    }

    // Provide a reference to the views for each data item
    // you provide access to all the views for a data item in a view holder
    public static final class ListItemViewHolder extends RecyclerView.ViewHolder {

        public TextView bookTitle, price;
        public ImageView bookCover;
        public ImageView checkIcon;
        public CardView card;
        public TextView errorTxt;
        public ImageView minusIcon;
        public NumberPicker numberPicker;
        public ListItemViewHolder(View v) {
            super(v);
            minusIcon = v.findViewById(R.id.minus);
            bookTitle = v.findViewById(R.id.itemBookName);
            price = v.findViewById(R.id.itemPrice);
            bookCover = v.findViewById(R.id.itemCover);
            card = v.findViewById(R.id.favItemCard);
            numberPicker = itemView.findViewById(R.id.number_picker);
            errorTxt = v.findViewById(R.id.errorTxtView);
            checkIcon = v.findViewById(R.id.checkIcon);

        }
    }

    @Override
    public ListItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        final View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.cart_list_item, parent, false);
        return new ListItemViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ListItemViewHolder holder, final int position) {
        final CartListItem item = items.get(position);

        holder.bookTitle.setText(func.FarsiNum(item.Title));
        Picasso.get().load(item.CoverUrl)
                .placeholder(R.drawable.default_cover_new).into(holder.bookCover);

        // Ebook entries have no quantity, so the picker is hidden; physical entries show it with
        // the stored Count. A non-empty price must parse as an integer. Exactly zero shows the
        // free string, and anything else, including "", is shown as text with the rials label.
        if (item.type == AppConfig.CART_TYPE_EBOOK) {
            if ((!item.digitalPrice.equals("")) && (Integer.parseInt(item.digitalPrice) == 0))
                holder.price.setText(R.string.free);
            else
                holder.price.setText(func.FarsiNum(item.digitalPrice) + " " + context.getString(R.string.rials));
            holder.numberPicker.setVisibility(View.GONE);
        } else {
            if ((!item.Price.equals("")) && (Integer.parseInt(item.Price) == 0))
                holder.price.setText(R.string.free);
            else
                holder.price.setText(func.FarsiNum(item.Price) + " " + context.getString(R.string.rials));
            holder.numberPicker.setVisibility(View.VISIBLE);
            holder.numberPicker.setValue(item.Count);
        }


        // error "" means no status and "ok" shows the check icon. Any other text is shown as the
        // message on the error background, and keepBackground then keeps that background from the
        // white resets below.
        boolean keepBackground = false;
        if (item.error.equals("")) {
            holder.checkIcon.setVisibility(View.GONE);
        } else if (item.error.equals("ok")) {
            holder.checkIcon.setVisibility(View.VISIBLE);
        } else {
            if (!item.error.equals("")) {
                holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.error_light));
                holder.errorTxt.setText(item.error);
                holder.errorTxt.setVisibility(View.VISIBLE);
                holder.checkIcon.setVisibility(View.GONE);
                // keep the error background from being reset below
                keepBackground = true;
            }
        }


        //If items are selected set the selection background color.
        for (final Integer key : selectedKeys) {
            // Example: with selected keys [3, 7], item Key 7 and no error, key 3 fails to match
            // and resets the card to white. Key 7 then matches and sets the selection colour,
            // which remains. If an error set keepBackground, mismatches leave the error colour and
            // message alone.
            if (item.Key.toString().equals(key.toString())) {
                holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.gotoColor));
                keepBackground = true;
            } else { //Normal background
                if (!keepBackground) {
                    holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
                    holder.errorTxt.setVisibility(View.GONE);
                }
            }
        }

        // With nothing selected the loop never runs, so this performs the reset. Rows whose error
        // is "" or "ok" end up white with the error text hidden.
        if ((selectedKeys.size() < 1) && (!keepBackground)) {
            holder.card.setCardBackgroundColor(ContextCompat.getColor(context, R.color.white));
            holder.errorTxt.setVisibility(View.GONE);
        }
        // A new listener is installed on every bind, replacing the previous row's listener on the
        // recycled picker. A change clears the check and the error, saves Count by Bookid, copies
        // it into the item, then has the activity reset prices before recalculating the total.
        ValueChangedListener countListener = new ValueChangedListener() {
            @Override
            public void valueChanged(int value, ActionEnum action) {
                holder.checkIcon.setVisibility(View.GONE);
                item.error = "";
                new Update(CartTable.class)
                        .set("Count = ?", value)
                        .where("Bookid = ?", item.Bookid)
                        .execute();
                item.Count = value;
                ((CartActivity) getContext(CartRecyclerAdapter.this)).resetPrices();
                ((CartActivity) getContext(CartRecyclerAdapter.this)).calculateTotal();
            }
        };
        holder.numberPicker.setValueChangedListener(countListener);

        // The click reads the item at the position captured when this row was bound and passes its
        // Key to the activity.
        holder.minusIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((CartActivity) getContext(CartRecyclerAdapter.this)).deleteCardItemMinus(((CartListItem) getItems(CartRecyclerAdapter.this).get(position)).Key);
            }
        });


    }

}
