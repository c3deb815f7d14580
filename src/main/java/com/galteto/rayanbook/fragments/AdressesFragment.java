/*
 * Lists the saved addresses from the local AdressesTable and lets the user add or delete them.
 * onCreateView builds an empty list and an AdressRecyclerAdapter over that same list, so
 * loadAddresses can refill the list in place and then notify the adapter. onResume calls
 * loadAddresses, which re-reads the table each time the fragment resumes. The add button pushes
 * NewAddressFragmnet through MainActivity, and a long press asks for confirmation and then hands
 * the row's Id to the adapter's removeAddress.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galteto.rayanbook.Activities.MainActivity;
import com.galteto.rayanbook.DBOs.AdressesTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.AdressListItem;
import com.galteto.rayanbook.adapter.AdressRecyclerAdapter;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class AdressesFragment extends BaseFragment
{
    public static String TAG = AdressesFragment.class.getSimpleName();
    /**
     * Set in onAttach. The layout manager, the adapter and the dialog read the host context
     * through it, and the add handler casts it to MainActivity.
     */
    public WeakReference<Context> contextRef;
    /**
     * The adapter holds this same list instance, so loadAddresses clears and refills it rather
     * than replacing it.
     */
    public List<AdressListItem> addresses;
    public AdressRecyclerAdapter adapter;
    /**
     * Made visible only when loadAddresses finds no rows.
     */
    public TextView noAddressText;


    public AdressesFragment() { }


    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        this.contextRef = new WeakReference(context);
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }


    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        if(getActivity() != null)
        {
            new mLocale().setLocale(getActivity().getBaseContext());
        }


        // Inflate the layout for this fragment
        View layout = inflater.inflate(R.layout.address_fragment, container, false);
        layout.setTag(TAG);


        noAddressText = (TextView) layout.findViewById(R.id.no_address_txt);


        layout.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(getActivity() != null)
                {
                    getActivity().onBackPressed();
                }
            }
        });


        RecyclerView addressRecycler = (RecyclerView) layout.findViewById(R.id.favsRecycler);
        LinearLayoutManager layoutManager = new LinearLayoutManager(contextRef.get(), LinearLayoutManager.VERTICAL, false);
        // A new empty list and adapter are made each time the view is built. Rows arrive only when
        // loadAddresses runs in onResume.
        addresses = new ArrayList<>();
        adapter = new AdressRecyclerAdapter(contextRef, addresses);


        addressRecycler.setAdapter(adapter);
        addressRecycler.setLayoutManager(layoutManager);


        // The new screen is pushed onto MainActivity. This list is read again on the next
        // onResume.
        layout.findViewById(R.id.add_address_txt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((MainActivity)contextRef.get()).pushFragment(new NewAddressFragmnet());
            }
        });


        ItemClickSupport.addTo(addressRecycler).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View view) {
                // The confirm dialog is shown without blocking, and the long-click handler returns
                // at once.
                MaterialDialog finalConfirm = new MaterialDialog.Builder(contextRef.get())
                        .content("\u0622\u06cc\u0627 \u0628\u0631\u0627\u06cc \u062d\u0630\u0641 \u0627\u06cc\u0646 \u0622\u062f\u0631\u0633 \u0627\u0637\u0645\u06cc\u0646\u0627\u0646 \u06a9\u0627\u0641\u06cc \u062f\u0627\u0631\u06cc\u062f\u061f")
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .positiveColor(ContextCompat.getColor(contextRef.get(), R.color.grey_700))
                        .negativeColor(ContextCompat.getColor(contextRef.get(), R.color.grey_900))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The position is captured at long-press time, and the item's Id
                                // is looked up only when Yes is tapped. The deletion itself is
                                // done by the adapter.
                                adapter.removeAddress(addresses.get(position).Id);
                            }
                        })
                        .show();


                return false;
            }
        });


        return layout;
    }


    /**
     * Returns without doing anything when it is called before onCreateView has made the list, the
     * adapter and the empty-state view. Otherwise it rebuilds addresses from every AdressesTable
     * row in query order, notifies the adapter of a full change, and toggles the empty text. With
     * zero rows the text is shown; with one or more rows it is hidden.
     */
    public final void loadAddresses()
    {
        if(addresses == null || adapter == null || noAddressText == null)
        {
            return;
        }


        addresses.clear();
        List<AdressesTable> addressesTable = new Select().from(AdressesTable.class).execute();
        for(int i = 0; i < addressesTable.size(); i++)
        {
            // Each table row becomes one AdressListItem, with the arguments in the order city, id,
            // address, pocode, tel, descript, isDefault.
            addresses.add(new AdressListItem(addressesTable.get(i).city, addressesTable.get(i).id,
                    addressesTable.get(i).address, addressesTable.get(i).pocode, addressesTable.get(i).tel,
                    addressesTable.get(i).descript, addressesTable.get(i).isDefault));
        }
        adapter.notifyDataSetChanged();


        if(addresses.size() < 1)
        {
            noAddressText.setVisibility(View.VISIBLE);
        }
        else
        {
            noAddressText.setVisibility(View.GONE);
        }
    }


    @Override
    public void onResume() {
        super.onResume();


        // Reloading here, rather than once in onCreateView, makes changes saved on other screens
        // appear each time the fragment resumes.
        loadAddresses();
    }
}
