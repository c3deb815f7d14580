/*
 * Lists the transactions stored in TransactionsTable in a vertical RecyclerView, and shows a
 * placeholder layout when there are none. onCreateView builds the adapter over the shared items
 * list. loadTransactions refills that list from the database and notifies the adapter; it runs
 * from onActivityCreated and again on every onResume, so rows saved while the screen was hidden
 * appear when it returns. items, adapter and emptyLayout are set in onCreateView, so
 * loadTransactions depends on the view having been created first.
 */
package com.galteto.rayanbook.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.activeandroid.query.Select;
import com.galteto.rayanbook.DBOs.TransactionsTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.TransactionListItem;
import com.galteto.rayanbook.adapter.TransRecyclerAdapter;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class TransactionsFragment extends BaseFragment {
    public static String tag = TransactionsFragment.class.getSimpleName();
    public WeakReference<Context> contextRef;

    public TransRecyclerAdapter adapter;
    public RelativeLayout emptyLayout;
    public List<TransactionListItem> items;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        contextRef = new WeakReference<>(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {



        if (getActivity() != null) {
            new mLocale().setLocale(getActivity().getBaseContext());
        }


        View view = inflater.inflate(R.layout.transactions_fragment, container, false);
        view.setTag(tag);


        view.findViewById(R.id.toolbar_back_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (getActivity() != null) {
                    getActivity().onBackPressed();
                }
            }
        });

        RecyclerView recyclerView = view.findViewById(R.id.transRecycler);

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(contextRef.get(),
                RecyclerView.VERTICAL,
                false);

        // loadTransactions clears and refills this same list instance instead of creating a new
        // one.
        items = new ArrayList<>();
        // The adapter holds this exact list, which is why loadTransactions changes it in place.
        adapter = new TransRecyclerAdapter(contextRef, items, recyclerView);
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(layoutManager);

        emptyLayout = view.findViewById(R.id.noEntryLayout);


        return view;

    }

    public final void loadTransactions(){
        // Clearing first keeps repeated loads from adding the rows twice, since onActivityCreated
        // and onResume both load on the first showing.
        items.clear();
        // No ordering is requested, so rows arrive in whatever order the query returns them.
        List<TransactionsTable> all = new Select().from(TransactionsTable.class).execute();
        for(int i = 0; i<all.size(); i++){
            // Each database row becomes one list item built from its date, time, peigiri, price
            // and gift fields.
            items.add(new TransactionListItem(all.get(i).date, all.get(i).time,
                    all.get(i).peigiri, all.get(i).price, all.get(i).gift));
        }

        // The placeholder is shown only when the table returned no rows, and hidden again as soon
        // as any appear.
        if(items.size() == 0){
            emptyLayout.setVisibility(View.VISIBLE);
        } else {
            emptyLayout.setVisibility(View.GONE);
        }
        // notifyDataSetChanged makes the adapter redraw every row from the refilled list.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // This is the first load; onResume follows right after, so the table is read twice when
        // the screen first opens.
        loadTransactions();
    }

    @Override
    public void onResume() {
        super.onResume();
        loadTransactions();
    }
}
