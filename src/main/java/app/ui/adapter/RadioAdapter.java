/*
 * Shows a list of radio stations, each row with an icon, two names and a now-playing marker, and
 * ends the list with a count footer. Row taps and the row's option button are both handled in
 * RadioViewHolder.onClick. The option button opens a popup menu, and its choices, like row taps,
 * reach the RadioActionListener as adapter positions. The marker and the menu titles read the
 * shared now-playing state from EradioApp at bind or click time, so they change only when rows are
 * rebound or the menu is reopened.
 */
package app.ui.adapter;

import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.model.NowPlaying;
import com.privera.khmereradio.model.Station;

public class RadioAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Station[] stations;
    private RadioActionListener listener;

    public RadioAdapter(Station[] stations, RadioActionListener listener) {
        this.listener = listener;
        // A null list is replaced by an empty array so getItemCount() and the footer checks have a length to
        // use; setStations does not do the same.
        if (stations == null) {
            this.stations = new Station[0];
        } else {
            this.stations = stations;
        }
    }

    @Override
    public int getItemCount() {
        // One row per station plus the footer; an empty array gives just the footer with the empty
        // message.
        return stations.length + 1;
    }

    public void setStations(Station[] stations) {
        this.stations = stations;
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // The row after the last station is the footer showing the count
        return position == stations.length ? 1 : 0;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View view = inflater.inflate(R.layout.view_holder_radio, parent, false);
            return new RadioViewHolder(view);
        }
        View view = inflater.inflate(R.layout.view_recylerview_footer, parent, false);
        return new CountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        if (position == stations.length) {
            ((CountViewHolder)holder).setCount(stations.length);
        } else {
            RadioViewHolder radioHolder = (RadioViewHolder) holder;
            Station station = stations[position];
            radioHolder.nameView.setText(station.getDisplayName());
            radioHolder.shortNameView.setText(station.getShortName());
            // The station's icon path is appended to the app's base URL to form the image address.
            String iconUrl = EradioApp.getInstance().getBaseUrl() + station.icon;
            radioHolder.thumbnail.setImageURI(iconUrl);
            NowPlaying nowPlaying = EradioApp.getInstance().getNowPlaying();
            int visibility = View.GONE;
            // Only the row whose station id matches the current now-playing station shows the
            // marker; when nothing is playing, every marker is hidden.
            if (nowPlaying != null && nowPlaying.getStationId() == station.stationId) {
                visibility = View.VISIBLE;
            }
            radioHolder.nowPlayingView.setVisibility(visibility);
        }
    }

    /**
     * Meant for the positions passed through RadioActionListener; the footer position lies past
     * the end of the array.
     */
    public Station getStation(int position) {
        return stations[position];
    }

    /**
     * Each callback gets the adapter position, which the receiver can turn into a Station with
     * getStation.
     */
    public interface RadioActionListener {
        void onPlayClick(int position);

        void onShowQrCodeClick(int position);

        void onOptionClick(int position);
    }

    private class RadioViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, PopupMenu.OnMenuItemClickListener {
        SimpleDraweeView thumbnail;
        TextView nameView;
        TextView shortNameView;
        View nowPlayingView;

        RadioViewHolder(View view) {
            super(view);
            thumbnail = (SimpleDraweeView) view.findViewById(R.id.img_thumbnail);
            nameView = (TextView) view.findViewById(R.id.txt_name);
            shortNameView = (TextView) view.findViewById(R.id.txt_name_short);
            nowPlayingView = view.findViewById(R.id.img_now_playing);
            view.setOnClickListener(this);
            // The option button shares this listener, and onClick tells it apart from the row by
            // its view id.
            view.findViewById(R.id.txt_radio_option).setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            if (view.getId() == R.id.txt_radio_option) {
                PopupMenu menu = new PopupMenu(view.getContext(), view);
                menu.inflate(R.menu.mnu_station_option);
                menu.setOnMenuItemClickListener(this);
                Station station = stations[getAdapterPosition()];
                NowPlaying nowPlaying = EradioApp.getInstance().getNowPlaying();
                // The play item reads "pause" only when this station is the current one and the
                // player is playing.
                if (nowPlaying != null && nowPlaying.getStationId() == station.stationId && EradioApp.getInstance().getPlayer().isPlaying()) {
                    menu.getMenu().findItem(R.id.mnu_play).setTitle(R.string.pause);
                }
                if (station.isStarred()) {
                    menu.getMenu().findItem(R.id.mnu_add_to_favorite).setTitle(R.string.remove_from_favorite);
                }
                menu.show();
            } else {
                // Selected is set and then cleared in a posted task, so the row shows its selected
                // state only until the message queue runs that task.
                view.setSelected(true);
                view.post(new Runnable() {
                    @Override
                    public void run() {
                        view.setSelected(false);
                    }
                });
                listener.onPlayClick(getAdapterPosition());
            }
        }

        @Override
        public boolean onMenuItemClick(MenuItem item) {
            if (item.getItemId() == R.id.mnu_play) {
                listener.onPlayClick(getAdapterPosition());
            } else if (item.getItemId() == R.id.mnu_show_qr_code) {
                listener.onShowQrCodeClick(getAdapterPosition());
            } else {
                // Every item other than play and show QR code, including the favorite item, goes
                // to onOptionClick.
                listener.onOptionClick(getAdapterPosition());
            }
            return true;
        }
    }
}
