/*
 * Holds one child row of the expandable table of contents and shows an entry's name and page
 * number after FarsiNum conversion. The adapter fills the row through setEntry and attaches its
 * click listener to itemView.
 */
package com.galteto.rayanbook.expandableIndex;

import android.view.View;
import android.widget.TextView;

import com.galteto.rayanbook.R;
import com.galteto.rayanbook.helper.utils.func;

public class ChildViewHolder extends com.thoughtbot.expandablerecyclerview.viewholders.ChildViewHolder {

    public TextView pageNumberText;
    public TextView nameText;
    public View itemView;

    public ChildViewHolder(View itemView) {
        super(itemView);

        this.itemView = itemView;

        pageNumberText = (TextView) itemView.findViewById(R.id.pageNumberTxt);
        nameText =  (TextView) itemView.findViewById(R.id.list_item_artist_name);
    }

    /**
     * pageNumber is converted with toString, so a null page number throws NullPointerException.
     */
    public void setEntry(String name, Integer pageNumber) {
        nameText.setText(func.FarsiNum(name));
        pageNumberText.setText(func.FarsiNum(pageNumber.toString()));
    }

}
