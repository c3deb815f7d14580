/*
 * Shows a dialog that lists the addresses saved in the local AdressesTable and lets the user pick
 * at most one of them. onCreate loads every row into the addresses list, binds that list to a
 * RecyclerView and wires the buttons. Each item's isSelected flag holds the selection, and the
 * click handler, getSelectedAddressId and getSelectedAddressTitle all read or write it. The accept
 * listener has to be set with setOnAcceptListener before the dialog is first shown, because
 * onCreate attaches it only once.
 */
package com.galteto.rayanbook.helper;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDialog;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.galteto.rayanbook.Activities.SimpleActivity;
import com.galteto.rayanbook.DBOs.AdressesTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.AdressListItem;
import com.galteto.rayanbook.adapter.AdressRecyclerAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class addressChooseDialog extends AppCompatDialog {
    public WeakReference<Context> contextRef;
    public View.OnClickListener acceptListener;
    public List<AdressListItem> addresses;
    public AdressRecyclerAdapter addressAdapter;
    public TextView okText;

    /**
     * The dialog is built from the context held by the reference when it is constructed. The same
     * reference is kept for the adapter, layout manager, shake animation and navigation later on.
     */
    public addressChooseDialog(WeakReference<Context> contextRef, int theme) {
        super(contextRef.get(), theme);
        this.contextRef = contextRef;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.address_choose_dialog);

        RecyclerView addressRecycler = (RecyclerView) findViewById(R.id.addressRecycler);
        okText = (TextView) findViewById(R.id.okTXT);

        // A fresh list is made in onCreate, so its items reflect the table at the moment the
        // dialog is created.
        addresses = new ArrayList<>();
        LinearLayout noAddressLayout = (LinearLayout) findViewById(R.id.noAddressLayout);

        addressAdapter = new AdressRecyclerAdapter(contextRef, addresses);
        addressRecycler.setLayoutManager(new LinearLayoutManager(contextRef.get(), LinearLayoutManager.VERTICAL, false));
        addressRecycler.setAdapter(addressAdapter);

        addresses.clear();
        // Every row of AdressesTable is read with no filter or ordering clause and copied field by
        // field into an AdressListItem.
        List<AdressesTable> addressesList = new Select().from(AdressesTable.class).execute();
        if (addressesList.size() > 0) {
            for (int i = 0; i < addressesList.size(); i++)
                addresses.add(new AdressListItem(addressesList.get(i).city, addressesList.get(i).id, addressesList.get(i).address, addressesList.get(i).pocode, addressesList.get(i).tel, addressesList.get(i).descript, addressesList.get(i).isDefault));

            noAddressLayout.setVisibility(View.GONE);
            // a single saved address is selected automatically
            if (addresses.size() == 1)
                addresses.get(0).isSelected = true;
        } else {
            noAddressLayout.setVisibility(View.VISIBLE);
        }
        // The adapter is told to redraw once, after the list is filled and any single-address
        // auto-selection is applied.
        addressAdapter.notifyDataSetChanged();

        ItemClickSupport.addTo(addressRecycler).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, int position, View v) {
                // Tapping the item that is already selected clears every flag, so nothing stays
                // chosen. Tapping any other item clears all flags and then sets only that one. For
                // example, with A selected, tapping B leaves only B selected, and tapping B again
                // leaves none, so at most one item is ever selected.
                if (addresses.get(position).isSelected) {
                    for (AdressListItem item : addresses)
                        item.isSelected = false;
                } else {
                    for (AdressListItem item : addresses)
                        item.isSelected = false;
                    addresses.get(position).isSelected = true;
                }
                addressAdapter.notifyDataSetChanged();
            }
        });

        // The listener is attached only if it was set before onCreate runs. A later
        // setOnAcceptListener call stores the listener but never reaches okText.
        if (acceptListener != null)
            okText.setOnClickListener(acceptListener);
        findViewById(R.id.cancelTXT).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        // Opens SimpleActivity with the extra "wts" set to AppConfig.SHOW_ADDRESSES. The dialog is
        // not dismissed here.
        findViewById(R.id.txt_address_jadid).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                contextRef.get().startActivity(new Intent(contextRef.get(), SimpleActivity.class).putExtra("wts", AppConfig.SHOW_ADDRESSES));
            }
        });
    }

    public void setOnAcceptListener(View.OnClickListener l) {
        acceptListener = l;
    }

    /**
     * Plays the shake animation on the OK text. okText is assigned in onCreate, so call this only
     * after the dialog has been shown.
     */
    public void shakeButton() {
        Animation shake = AnimationUtils.loadAnimation(contextRef.get(), R.anim.shake);
        okText.startAnimation(shake);
    }

    /**
     * Returns the Id of the selected item, or the empty string when none is selected. Because the
     * click handler keeps at most one flag set, the loop finds at most one match.
     */
    public String getSelectedAddressId() {
        String addressId = "";
        for (AdressListItem item : addresses)
            if (item.isSelected)
                addressId = item.Id;
        return addressId;
    }

    /**
     * Builds "city, address" from the selected item, so city X and address Y give "X, Y". Returns
     * the empty string when nothing is selected.
     */
    public String getSelectedAddressTitle() {
        String title = "";
        for (AdressListItem item : addresses)
            if (item.isSelected)
                title = item.city + ", " + item.adress;
        return title;
    }
}
