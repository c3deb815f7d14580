/*
 * Lists download entries stored in DownloadTable and lets the user start, queue, cancel or delete
 * them through DownloadService. onCreateView builds items from the database rows in query order,
 * so list positions match adapter positions. onStart starts and binds the service, whose binder
 * supplies downloadService; onResume registers downloadReceiver for DownloadService.CUSTOM_INTENT,
 * and onPause unregisters it and unbinds. Each broadcast names a Bookid and carries flags that set
 * that row's status and progress and refresh only that row. Taps read session.getDownloading() and
 * the stored row status to decide whether to queue, start or cancel.
 */
package com.galteto.rayanbook.fragments;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.activeandroid.query.Update;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.GravityEnum;
import com.afollestad.materialdialogs.MaterialDialog;
import com.galteto.rayanbook.DBOs.DownloadTable;
import com.galteto.rayanbook.R;
import com.galteto.rayanbook.TOs.downloadListItem;
import com.galteto.rayanbook.adapter.DownloadsRecyclerAdapter;
import com.galteto.rayanbook.app.AppConfig;
import com.galteto.rayanbook.helper.DownloadService;
import com.galteto.rayanbook.helper.SessionManager;
import com.galteto.rayanbook.helper.utils.ItemClickSupport;
import com.galteto.rayanbook.helper.utils.mLocale;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class DownloadsFragment extends BaseFragment {

    public static String tag = DownloadsFragment.class.getSimpleName();
    public RecyclerView recyclerView;
    public RelativeLayout noEntryLayout;
    public DownloadsRecyclerAdapter adapter;
    public List<downloadListItem> items;
    public List<DownloadTable> dbDownloads;
    public SessionManager session;
    /**
     * Becomes true only when onServiceConnected runs, not when bindService is called; onPause
     * unbinds only while it is true.
     */
    public boolean isBound;
    /**
     * Null until the service connects and after it disconnects; the tap and delete handlers check
     * it before calling the service.
     */
    public DownloadService downloadService;
    /**
     * Created on the thread that builds the fragment and passed to registerReceiver, so onReceive
     * runs on that thread's looper.
     */
    public final Handler handler = new Handler();

    /**
     * Looks up the first item whose Bookid matches the broadcast's Bookid extra; with no match the
     * broadcast is ignored.
     */
    public final BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String bookid = intent.getStringExtra("Bookid");
            int index = -1;
            boolean found = false;
            // The found flag stops the scan at the first match, so a duplicate Bookid updates only
            // the earlier row.
            for (int i = 0; i < items.size() && !found; i++) {
                if (items.get(i).Bookid.equals(bookid)) {
                    index = i;
                    found = true;
                }
            }
            // Flags are tested in the order paused, isDownloaded, failed, downloading,
            // downloadStart, and the first true one wins; an intent with both paused and
            // downloading set is treated as paused.
            if (index != -1) {
                if (intent.getAction().equals(DownloadService.CUSTOM_INTENT)) {
                    if (intent.getBooleanExtra("paused", false)) {
                        items.get(index).downloadStatus = AppConfig.DOWNLOAD_STATUS_PAUSED;
                        // Progress is -1 for paused and failed rows, 100 for finished ones, and
                        // otherwise the broadcast value.
                        items.get(index).downloadProgress = -1;
                        adapter.notifyItemChanged(index);
                    } else if (intent.getBooleanExtra("isDownloaded", false)) {
                        items.get(index).downloadStatus = AppConfig.DOWNLOAD_STATUS_DOWNLOADED;
                        items.get(index).downloadProgress = 100;
                        adapter.notifyItemChanged(index);
                    } else if (intent.getBooleanExtra("failed", false)) {
                        items.get(index).downloadStatus = AppConfig.DOWNLOAD_STATUS_FAILED;
                        items.get(index).downloadProgress = -1;
                        adapter.notifyItemChanged(index);
                    } else if (intent.getBooleanExtra("downloading", false)) {
                        items.get(index).downloadStatus = AppConfig.DOWNLOAD_STATUS_ISDOWNLOADING;
                        items.get(index).downloadProgress = intent.getIntExtra("progress", 0);
                        // Each progress broadcast refreshes only this row.
                        adapter.notifyItemChanged(index);
                    } else if (intent.getBooleanExtra("downloadStart", false)) {
                        items.get(index).downloadStatus = AppConfig.DOWNLOAD_STATUS_ISDOWNLOADING;
                        items.get(index).downloadProgress = 0;
                        adapter.notifyItemChanged(index);
                    }
                }
            }
        }
    };
    /**
     * Tracks registration so onPause unregisters only once; unregistering a receiver that is not
     * registered throws IllegalArgumentException.
     */
    public boolean isReceiverRegistered = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        session = new SessionManager(new WeakReference<>(getActivity()));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        new mLocale().setLocale(getActivity().getBaseContext());
        // Reuses the favourites list layout, swapping the empty-state icon, tint and title for
        // downloads.
        View v = inflater.inflate(R.layout.fav_book_list_fragment, container, false);
        v.setTag(tag);
        recyclerView = v.findViewById(R.id.favsRecycler);
        noEntryLayout = v.findViewById(R.id.noEntryLayout);
        ((ImageView) v.findViewById(R.id.noEntryIcon)).setImageResource(R.drawable.ic_cloud_download_vector);
        ((ImageView) v.findViewById(R.id.noEntryIcon)).setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimaryDark));
        ((TextView) v.findViewById(R.id.noEntryTitle)).setText(R.string.empty_downloads);
        ((SimpleItemAnimator) recyclerView.getItemAnimator()).setSupportsChangeAnimations(false);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), RecyclerView.VERTICAL, false);
        items = new ArrayList<downloadListItem>();
        // Every stored download row, each turned into an item with its title, Bookid and status in
        // the same order.
        dbDownloads = new Select().from(DownloadTable.class).execute();
        for (int i = 0; i < dbDownloads.size(); i++) {
            items.add(new downloadListItem(dbDownloads.get(i).title, dbDownloads.get(i).Bookid,
                    dbDownloads.get(i).DownloadStatus));
        }
        // The empty-state layout reflects only the rows loaded here.
        if (items.size() < 1) {
            noEntryLayout.setVisibility(View.VISIBLE);
        } else {
            noEntryLayout.setVisibility(View.GONE);
        }
        adapter = new DownloadsRecyclerAdapter(getActivity(), items);
        // The plain click listener does nothing; taps are handled by the adapter's listener set
        // below.
        ItemClickSupport.addTo(recyclerView).setOnItemClickListener(new ItemClickSupport.OnItemClickListener() {
            @Override
            public void onItemClicked(RecyclerView recyclerView, final int position, View v) {
            }
        });
        // Long press asks for confirmation first. On yes, it cancels the row's download in the
        // service if it is running (cancelDownload stops whichever transfer runs) and the service
        // is connected, deletes the database row, then removes the list item and notifies the
        // adapter at the same position.
        ItemClickSupport.addTo(recyclerView).setOnItemLongClickListener(new ItemClickSupport.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClicked(RecyclerView recyclerView, final int position, View v) {
                new MaterialDialog.Builder(getActivity())
                        .content(R.string.delete_dl_q)
                        .contentGravity(GravityEnum.CENTER)
                        .positiveText(R.string.yes)
                        .negativeText(R.string.no)
                        .negativeColor(ContextCompat.getColor(getActivity(), R.color.black_85))
                        .positiveColor(ContextCompat.getColor(getActivity(), R.color.black_85))
                        .onPositive(new MaterialDialog.SingleButtonCallback() {
                            @Override
                            public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                                // The status checked is the list item's, which the broadcasts keep
                                // current.
                                if (downloadService != null && items.get(position).downloadStatus == AppConfig.DOWNLOAD_STATUS_ISDOWNLOADING)
                                    downloadService.cancelDownload(items.get(position).Bookid);
                                // The row is deleted by Bookid before the item is removed, since
                                // removing it first would make items.get(position) return a
                                // different item.
                                new Delete().from(DownloadTable.class).where("Bookid = ?", items.get(position).Bookid).execute();
                                items.remove(position);
                                adapter.notifyItemRemoved(position);
                            }
                        })
                        .show();
                return false;
            }
        });
        adapter.setOnItemClickListener(new DownloadsRecyclerAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(View view, int pos) {
                // Finished downloads ignore taps.
                if (items.get(pos).downloadStatus != AppConfig.DOWNLOAD_STATUS_DOWNLOADED) {
                    // The status used below is read fresh from the database rather than from the
                    // list item; a null row means it was deleted and the tap is ignored.
                    DownloadTable currentTable = new Select().from(DownloadTable.class).where("Bookid = ?", items.get(pos).Bookid).executeSingle();
                    if (currentTable != null) {
                        // When a download is already running, a row with status 3, 5 or 6 is
                        // marked 4 in both the database and the list. With nothing running, the
                        // service starts it. Tapping a status-1 row while downloading cancels it.
                        // Until the service is connected, the taps that need it do nothing.
                        if (session.getDownloading() && (currentTable.DownloadStatus == AppConfig.DOWNLOAD_STATUS_FAILED || currentTable.DownloadStatus == AppConfig.DOWNLOAD_STATUS_NOT_DOWNLOADED || currentTable.DownloadStatus == AppConfig.DOWNLOAD_STATUS_PAUSED)) {
                            new Update(DownloadTable.class).set("DownloadStatus = ?", AppConfig.DOWNLOAD_STATUS_PENDING).where("Bookid = ?", items.get(pos).Bookid).execute();
                            items.get(pos).downloadStatus = AppConfig.DOWNLOAD_STATUS_PENDING;
                            adapter.notifyItemChanged(pos);
                        } else if (downloadService != null && !session.getDownloading() && (currentTable.DownloadStatus == AppConfig.DOWNLOAD_STATUS_FAILED || currentTable.DownloadStatus == AppConfig.DOWNLOAD_STATUS_NOT_DOWNLOADED || currentTable.DownloadStatus == AppConfig.DOWNLOAD_STATUS_PAUSED)) {
                            downloadService.StartDownload(items.get(pos).Bookid);
                        } else if (downloadService != null && session.getDownloading() && (currentTable.DownloadStatus == AppConfig.DOWNLOAD_STATUS_ISDOWNLOADING)) {
                            downloadService.cancelDownload(currentTable.Bookid);
                        }
                    }
                }
            }
        });
        recyclerView.setAdapter(adapter);
        recyclerView.setLayoutManager(mLayoutManager);
        return v;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Both teardown steps are guarded by their flags and reset them, so a second onPause
        // without an onResume or a reconnect does nothing.
        if (isBound) {
            getActivity().unbindService(serviceConnection);
            isBound = false;
        }
        if (isReceiverRegistered) {
            getActivity().unregisterReceiver(downloadReceiver);
            isReceiverRegistered = false;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered on every onResume and paired with the unregister in onPause, so broadcasts
        // update the list only while the fragment is resumed.
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadService.CUSTOM_INTENT);
        getActivity().registerReceiver(downloadReceiver, filter, null, handler);
        isReceiverRegistered = true;
    }

    @Override
    public void onStart() {
        super.onStart();
        // The service is started as well as bound, so it keeps running after onPause unbinds;
        // BIND_AUTO_CREATE creates it if needed.
        Intent intent = new Intent(getActivity(), DownloadService.class);
        getActivity().startService(intent);
        getActivity().bindService(intent, serviceConnection, getActivity().BIND_AUTO_CREATE);
    }

    public ServiceConnection serviceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            isBound = true;
            // The cast works only because the binder comes from DownloadService's LocalBinder in
            // the same process.
            DownloadService.LocalBinder binder = (DownloadService.LocalBinder) service;
            downloadService = binder.getServerInstance();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Clearing downloadService here makes the handlers skip service calls until the
            // service reconnects.
            isBound = false;
            downloadService = null;
        }
    };
}
