/*
 * Lists downloaded podcasts from the station cache and keeps the list and action-bar title in step
 * with download broadcasts. A click plays the item through the host activity. A long click opens a
 * popup menu, and choosing any of its items deletes that file. The tapped position is held in
 * pendingPosition between the long click and the menu callback. The receiver is registered in
 * onViewCreated and unregistered in onDestroyView, so it is active only while the view exists.
 */
package app.qr;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.utility.StationCache;

import app.ui.adapter.ItemAdapter;
import app.ui.adapter.OnItemClickListener;
import app.ui.adapter.OnItemLongClickListener;

public class DownloadsFragment extends BaseListFragment implements OnItemClickListener, OnItemLongClickListener, PopupMenu.OnMenuItemClickListener {

    private ItemAdapter<DownloadedPodcast> adapter;
    private DownloadReceiver receiver;
    /**
     * Written by onItemLongClick and read back by onMenuItemClick, which does not check which menu
     * item was chosen.
     */
    private int pendingPosition;

    private void registerDownloadReceiver() {
        receiver = new DownloadReceiver();
        if (getActivity() != null) {
            // The filter uses an app-defined action string, so only broadcasts sent with exactly
            // that action arrive; with no host activity nothing is registered.
            getActivity().registerReceiver(receiver, new IntentFilter("_dlst_changed"));
        }
    }

    private void loadDownloads() {
        DownloadedPodcast[] downloads = StationCache.getInstance().listDownloads(getActivity());
        adapter.setItems(downloads);
    }

    private void updateTitle() {
        String title = getString(R.string.downloads);
        // The suffix is added while isDownloading() is true; each broadcast re-checks it
        // through updateTitle().
        if (getEradioApp().isDownloading()) {
            title += " - " + getString(R.string.state_downloading);
        }
        getMainActivity().getSupportActionBar().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_downloads, container, false);
    }

    @Override
    public void onItemClick(int position) {
        DownloadedPodcast item = adapter.getItem(position);
        getMainActivity().playDownloadedPodcast(item);
    }

    @Override
    public void onItemLongClick(int position, View view) {
        pendingPosition = position;
        PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.inflate(R.menu.mnu_record_option);
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the RecyclerView is bound here; refreshLayout stays unset, so this fragment must
        // not call setRefreshing.
        initRecyclerView(view);
        adapter = new ItemAdapter<>(this);
        adapter.setLongClickListener(this);
        recyclerView.setAdapter(adapter);

        registerDownloadReceiver();
        updateTitle();

        loadDownloads();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (receiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(receiver);
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        DownloadedPodcast downloadedPodcast = adapter.getItem(pendingPosition);
        StationCache.getInstance().removeFile(getActivity(), downloadedPodcast);
        loadDownloads();
        return true;
    }

    private class DownloadReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A broadcast without the extra reads as 0 and matches no case, so it only refreshes
            // the title.
            byte action = intent.getByteExtra("_vuaction", (byte) 0);
            switch (action) {
                case 3: // download error
                    getMainActivity().showMessage(R.string.msg_download_error);
                    break;
                case 2: // download finished
                    getMainActivity().showMessage(R.string.msg_download_finished);
                    loadDownloads();
                    break;
            }
            // Runs for every broadcast, whatever its action, so the title follows isDownloading()
            // after each one.
            updateTitle();
        }
    }
}
