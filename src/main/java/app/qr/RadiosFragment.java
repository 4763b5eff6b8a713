/*
 * Shows the application's station list with search, filtered either by type or by region, and
 * passes play, QR and favourite actions to the host activity or a QR sheet. The state is query,
 * filter and regionId. A nonzero regionId selects region filtering, otherwise the type filter
 * applies, and setFilter and setRegion each reset the other. Each filtered list is rebuilt from
 * the full station array. The host reports load progress through setRefreshState, which may arrive
 * before the view exists.
 */
package app.qr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.SearchView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.model.SubStation;
import com.privera.khmereradio.utility.AppUtils;

import app.ui.adapter.RadioAdapter;

import java.util.ArrayList;
import java.util.List;

public class RadiosFragment extends BaseListFragment implements SwipeRefreshLayout.OnRefreshListener, RadioAdapter.RadioActionListener, SearchView.OnQueryTextListener {

    public enum RadioFilter {
        All, Live, Podcast, Favorite
    }

    private RadioAdapter radioAdapter;

    private boolean refreshing;
    private MenuItem searchItem;
    private SearchView searchView;

    private String query = "";
    /**
     * Null until setFilter or setRegion runs; while it is null and regionId is 0, filterByType
     * keeps no station, because none of its four tests can match.
     */
    private RadioFilter filter;
    private int regionId;

    private void applyFilter() {
        if (regionId == 0) {
            filterByType();
        } else {
            filterByRegion();
        }
    }

    /**
     * Keeps a station that matches the query and whose own city id, or any sub-station's city id,
     * equals regionId; a station in city 4 with a sub-station in city 9 shows for region 9. Does
     * nothing while the station array or adapter is null.
     */
    private void filterByRegion() {
        if (getEradioApp().getStations() != null && radioAdapter != null) {
            Station[] list;
            if (regionId == 0 && query.isEmpty()) {
                list = getEradioApp().getStations();
            } else {
                List<Station> filtered = new ArrayList<>();
                for (Station station : getEradioApp().getStations()) {
                    if (!matchesQuery(station)) {
                        continue;
                    }
                    boolean matchRegion = station.getCityId() == regionId;
                    if (!matchRegion) {
                        SubStation[] subStations = station.subStations;
                        if (subStations != null) {
                            for (SubStation substation : subStations) {
                                if (substation.cityId == regionId) {
                                    matchRegion = true;
                                    break;
                                }
                            }
                        }
                    }
                    if (matchRegion) {
                        filtered.add(station);
                    }
                }
                list = filtered.toArray(new Station[0]);
            }
            radioAdapter.setStations(list);
        }
    }

    /**
     * With All and an empty query the adapter gets the application's array itself instead of a
     * copy. Otherwise each station must pass matchesQuery and then the one test tied to the
     * current filter.
     */
    private void filterByType() {
        if (getEradioApp().getStations() != null && radioAdapter != null) {
            Station[] list;
            if (filter == RadioFilter.All && query.isEmpty()) {
                list = getEradioApp().getStations();
            } else {
                List<Station> filtered = new ArrayList<>();
                for (Station station : getEradioApp().getStations()) {
                    if (!matchesQuery(station)) {
                        continue;
                    }
                    boolean matchLive = filter == RadioFilter.Live && station.hasLiveStream();
                    boolean matchPodcast = filter == RadioFilter.Podcast && station.hasPodcasts();
                    boolean matchAll = filter == RadioFilter.All;
                    boolean matchFavorite = filter == RadioFilter.Favorite && station.isStarred();
                    if (matchAll || matchLive || matchPodcast || matchFavorite) {
                        filtered.add(station);
                    }
                }
                list = filtered.toArray(new Station[0]);
            }
            radioAdapter.setStations(list);
        }
    }

    /**
     * Case-insensitive substring test on the full or short name; an empty query matches every
     * station, and "fm" keeps "Radio FM".
     */
    private boolean matchesQuery(Station station) {
        return query.isEmpty()
                || station.name.toLowerCase().contains(query.toLowerCase())
                || station.getShortName().toLowerCase().contains(query.toLowerCase());
    }

    public void scrollToTop() {
        recyclerView.scrollToPosition(0);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_radios, container, false);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        logMessage("[RadiosFragment]onCreateOptionsMenu");
        searchItem = menu.findItem(R.id.mnu_search);
        searchItem.setVisible(true);

        searchView = (SearchView) searchItem.getActionView();
        searchView.setQueryHint(getString(R.string.search_hint));
        searchView.setOnQueryTextListener(this);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        refreshLayout.setOnRefreshListener(this);

        // setRefreshState may have set refreshing before the view existed, so the spinner is
        // restored once refreshLayout is bound.
        if (refreshing) {
            setRefreshing(true);
        }

        // setup adapter
        radioAdapter = new RadioAdapter(getEradioApp().getStations(), this);
        recyclerView.setAdapter(radioAdapter);

        // The adapter starts with the full array and is narrowed at once to the current query,
        // filter and region.
        applyFilter();
    }

    public void setFilter(RadioFilter filter) {
        this.filter = filter;
        regionId = 0; // override region
        filterByType();
    }

    @Override
    public void onPlayClick(int index) {
        logMessage("onStationSelected: " + index);
        Station selectedStation = radioAdapter.getStation(index);
        getMainActivity().onStationClick(selectedStation);
    }

    @Override
    public void onShowQrCodeClick(int index) {
        Station selectedStation = radioAdapter.getStation(index);
        RadioQrFragment radioQrFragment = new RadioQrFragment();
        radioQrFragment.setRadio(selectedStation.stationId, selectedStation.name);
        if (getParentFragmentManager() != null) {
            radioQrFragment.show(getParentFragmentManager(), "qr");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    @Override
    public boolean onQueryTextSubmit(String keyword) {
        // clear UI
        if (!searchView.isIconified()) {
            searchView.setIconified(true);
        }
        searchItem.collapseActionView();

        return false;
    }

    @Override
    public boolean onQueryTextChange(String keyword) {
        logMessage("Search: " + keyword);
        query = keyword;
        if (regionId == 0) {
            filterByType();
        } else {
            filterByRegion();
        }
        return false;
    }

    @Override
    public void onOptionClick(int index) {
        logMessage("onAddRemoveFavoriteSelected: " + index);
        Station selectedStation = radioAdapter.getStation(index);
        AppUtils.toggleFavorite(getActivity(), selectedStation);
        // Only the tapped row is redrawn; under the Favorite filter an unstarred station stays
        // listed until filtering runs again.
        radioAdapter.notifyItemChanged(index);
    }

    @Override
    public void onResume() {
        super.onResume();
        radioAdapter.notifyDataSetChanged();
    }

    /**
     * Called by the region screen, possibly before this fragment's view exists; then the adapter
     * is null, filterByRegion does nothing, and onViewCreated applies the region later.
     */
    void setRegion(int regionId) {
        this.regionId = regionId;
        this.filter = RadioFilter.All; // override type
        filterByRegion();
    }

    public void setRefreshState(boolean stateRefresh) {
        this.refreshing = stateRefresh;
        if (refreshLayout == null) {
            // views not created yet
            return;
        }
        setRefreshing(stateRefresh);
        // A finished load re-filters the new station array so the earlier query, filter and region
        // still apply.
        if (!refreshing) {
            // finished loading
            applyFilter();
        }
    }

    @Override
    public void onRefresh() {
        // With no connection checkInternet has already shown the message, and the spinner the
        // swipe started is stopped here.
        if (checkInternet()) {
            getMainActivity().loadRadiosFromServer();
        } else {
            setRefreshing(false);
        }
    }
}
