/*
 * Two-part screen: a refreshable list of cities from the local city database, and a region view
 * that embeds a RadiosFragment filtered to the chosen city. Choosing a city hides the list, shows
 * the header and content, and saves the city id; the back image reverses only the visibility. When
 * the config version is 0 the cities are fetched through the host activity, which answers via
 * onRegionsLoaded or onLoadError.
 */
package app.qr;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.FragmentTransaction;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.model.City;

import app.ui.adapter.ItemAdapter;
import app.ui.adapter.OnItemClickListener;
import app.listener.RegionLoadListener;

public class RegionsFragment extends BaseListFragment implements View.OnClickListener, SwipeRefreshLayout.OnRefreshListener, OnItemClickListener, RegionLoadListener {

    /**
     * Created when the field is set, with this as the click listener, so it exists before the
     * view; its items are filled later.
     */
    private ItemAdapter<City> regionAdapter = new ItemAdapter<>(this);
    private View currentRegionView;
    private TextView currentRegionText;
    private View regionContentView;
    /**
     * One child instance is reused: each selection calls setRegion on it, and the transaction puts
     * it in the content container.
     */
    private RadiosFragment radioFragment;

    private void loadRegionList() {
        regionAdapter.setItems(getRegionCache().getAllCities());
    }

    private void restoreRegionState() {
        int configVersion = getAppSettings().getConfigVersion();
        // A config version of 0 starts a network fetch; any other value lists the cities already
        // in the database.
        if (configVersion == 0) {
            fetchRegions();
        } else {
            loadRegionList();
        }
    }

    private void fetchRegions() {
        // Without a connection checkInternet shows the message and no load starts, leaving the
        // list empty until a swipe refresh.
        if (checkInternet()) {
            setRefreshing(true);
            getMainActivity().loadRegions(this);
        }
    }

    private void showLastSelectedRegion() {
        logMessage("processShowLastSelectedRegion");
        int cityId = getAppSettings().getLastCityId();
        // An id of 0 means no region has been saved; the value stored is a city id, not a list
        // position.
        if (cityId > 0) {
            City city = getRegionCache().getCity(cityId);
            if (city.id > 0) {
                showRegion(city);
            }
        }
    }

    private void showRegion(City city) {
        logMessage("showRadioForRegion: " + city.name);
        currentRegionText.setText(city.name);
        currentRegionView.setVisibility(View.VISIBLE);
        refreshLayout.setVisibility(View.GONE);

        regionContentView.setVisibility(View.VISIBLE);
        if (radioFragment == null) {
            radioFragment = new RadiosFragment();
        }
        // setRegion runs before the commit, so the child's filter is set before its view is
        // created; a child that is already showing re-filters at once.
        radioFragment.setRegion(city.id);
        FragmentTransaction regionTrans = getChildFragmentManager().beginTransaction();
        regionTrans.replace(R.id.lyt_region_content, radioFragment);
        regionTrans.commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_regions, container, false);
    }

    @Override
    public void onItemClick(int position) {
        City city = regionAdapter.getItem(position);
        showRegion(city);
        getAppSettings().setLastCityId(city.id);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        initViews(view);

        refreshLayout.setOnRefreshListener(this);
        recyclerView.setAdapter(regionAdapter);

        currentRegionView = view.findViewById(R.id.lyt_current_region);
        view.findViewById(R.id.img_back).setOnClickListener(this);
        currentRegionText = view.findViewById(R.id.txt_current_region);
        regionContentView = view.findViewById(R.id.lyt_region_content);

        restoreRegionState();
        // Runs after restoreRegionState, so a saved region opens over the list even while a city
        // fetch is still pending.
        showLastSelectedRegion();
    }

    @Override
    public void onRefresh() {
        if (checkInternet()) {
            getMainActivity().loadRegions(this);
        } else {
            setRefreshing(false);
        }
    }

    @Override
    public void onLoadError() {
        setRefreshing(false);
        getMainActivity().showMessage(R.string.msg_load_data_error);
    }

    @Override
    public void onRegionsLoaded() {
        setRefreshing(false);
        loadRegionList();
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.img_back) {
            // Only visibility changes; radioFragment stays attached and is reused by the next
            // showRegion.
            currentRegionView.setVisibility(View.GONE);
            regionContentView.setVisibility(View.GONE);
            refreshLayout.setVisibility(View.VISIBLE);
        }
    }
}
