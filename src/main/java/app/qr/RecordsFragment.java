/*
 * Lists recordings from the record cache, starts or stops recording from a floating button, and
 * keeps the title, button icon and list in step with recording broadcasts. Recording needs both
 * the audio and storage permissions. toggleRecording checks them and requests them with code 11,
 * and onRequestPermissionsResult calls toggleRecording again once both are granted. A long click
 * stores the row position, and choosing any item in the popup menu deletes that recording. The
 * receiver is active from onViewCreated to onDestroyView.
 */
package app.qr;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.model.Recording;
import com.privera.khmereradio.utility.RecordCache;

import app.ui.adapter.ItemAdapter;
import app.ui.adapter.OnItemClickListener;
import app.ui.adapter.OnItemLongClickListener;

public class RecordsFragment extends BaseListFragment implements View.OnClickListener, OnItemClickListener, OnItemLongClickListener, PopupMenu.OnMenuItemClickListener {

    private ItemAdapter<Recording> recordAdapter;
    private RecordReceiver recordReceiver;

    private FloatingActionButton fab;
    /**
     * Written by onItemLongClick and read by onMenuItemClick, which ignores the chosen menu item.
     */
    private int selectedPosition;

    private void registerRecordReceiver() {
        recordReceiver = new RecordReceiver();
        if (getActivity() != null) {
            getActivity().registerReceiver(recordReceiver, new IntentFilter("_rcst_changed"));
        }
    }

    private void loadRecords() {
        Recording[] records = RecordCache.getInstance().listRecords(getActivity());
        recordAdapter.setItems(records);
    }

    private void toggleRecording() {
        boolean grantedRecordAudio = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED;
        boolean grantedWriteStorage = ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
        boolean allow = grantedRecordAudio && grantedWriteStorage;

        if (allow) {
            // permissions granted
            getMainActivity().toggleRecording();
        } else {
            // no permission
            logMessage("No permission");
            // shouldShowRequestPermissionRationale is false before the first request and after
            // "don't ask again", and true after a plain denial. So the prompt appears only when
            // neither permission has a rationale pending; a permission denied once gives the
            // settings message instead.
            boolean audio = !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.RECORD_AUDIO);
            boolean storage = !ActivityCompat.shouldShowRequestPermissionRationale(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE);

            if (audio && storage) {
                // request a permission
                logMessage("Request user");
                // Uses the fragment's own requestPermissions, so the answer comes back to this
                // fragment's onRequestPermissionsResult with code 11.
                requestPermissions(new String[]{
                        Manifest.permission.RECORD_AUDIO,
                        Manifest.permission.WRITE_EXTERNAL_STORAGE
                }, 11);
            } else {
                // already denied, user has to allow permission in settings
                logMessage("Tell user");
                getMainActivity().showMessage(R.string.msg_please_allow_record_permission);
            }
        }
    }

    private void updateFabIcon() {
        // drawable resource ids for the recording and idle states
        int icon;
        // The icon and title both follow isRecording(), so they change together on each broadcast.
        if (getEradioApp().isRecording()) {
            icon = 2131230868;
        } else {
            icon = 2131230851;
        }
        fab.setImageResource(icon);
    }

    private void updateTitle() {
        String title = getString(R.string.records);
        if (getEradioApp().isRecording()) {
            title += " - " + getString(R.string.state_recording);
        }
        getMainActivity().getSupportActionBar().setTitle(title);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_records, container, false);
    }

    @Override
    public void onItemClick(int index) {
        // play this record
        Recording selectedRecording = recordAdapter.getItem(index);
        getMainActivity().playRecording(selectedRecording);
    }

    @Override
    public void onItemLongClick(int index, View view) {
        selectedPosition = index;
        PopupMenu menu = new PopupMenu(getActivity(), view);
        menu.inflate(R.menu.mnu_record_option);
        menu.setOnMenuItemClickListener(this);
        menu.show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Other codes are ignored; an interrupted request returns empty arrays, which fail the
        // length check and show the message.
        if (requestCode == 11) {
            // Runs the toggle again only when both were granted; a denial, also the one answered
            // at once after "don't ask again", shows the message instead of asking again.
            if (grantResults.length == 2 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                toggleRecording();
            } else {
                getMainActivity().showMessage(R.string.msg_please_allow_record_permission);
            }
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Only the RecyclerView is bound; refreshLayout stays unset in this fragment.
        initRecyclerView(view);
        recordAdapter = new ItemAdapter<>(this);
        recordAdapter.setLongClickListener(this);
        recyclerView.setAdapter(recordAdapter);

        fab = view.findViewById(R.id.fab_record);
        fab.setOnClickListener(this);

        registerRecordReceiver();
        // Title and icon are set from the current recording state right away, so a recording
        // already running shows as soon as the view appears.
        updateTitle();
        updateFabIcon();

        loadRecords();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (recordReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(recordReceiver);
        }
    }

    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.fab_record) {
            toggleRecording();
        }
    }

    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Deletes whatever recording is at the saved position when the menu is answered, then
        // reloads the list from the cache.
        Recording recording = recordAdapter.getItem(selectedPosition);
        RecordCache.getInstance().deleteRecord(getActivity(), recording);
        loadRecords();
        return true;
    }

    private class RecordReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing extra reads as 0 and matches no case, so it only refreshes the title and
            // icon; only action 2 reloads the list.
            byte action = intent.getByteExtra("_vuaction", (byte) 0);
            switch (action) {
                case 3: // record error
                    getMainActivity().showMessage(R.string.msg_record_error);
                    break;
                case 2: // record stopped
                    getMainActivity().showMessage(R.string.msg_record_stop);
                    loadRecords();
                    break;
                case 1: // record started
                    getMainActivity().showMessage(R.string.msg_record_start);
                    break;
            }
            updateTitle();
            updateFabIcon();
        }
    }
}
