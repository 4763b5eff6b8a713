/*
 * Runs the main screen around one long-lived RadiosFragment and swaps other list fragments into
 * the same container from the options menu. Station data flows through loadRadiosFromServer, which
 * uses the server JSON or the cached list, and then onStationsLoaded, which stars favourites,
 * stores the array on the app object and clears every refresh indicator. Playback and recording
 * commands reach PlayerService as intents that carry a one-byte action under "_vuaction".
 * loadRegions refills the city table and then calls back its listener.
 */
package com.privera.khmereradio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.model.CityResponse;
import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.NowPlaying;
import com.privera.khmereradio.model.Recording;
import com.privera.khmereradio.model.Station;
import com.privera.khmereradio.model.StationsResponse;
import com.privera.khmereradio.service.PlayerService;
import com.privera.khmereradio.utility.AppUtils;

import app.db.CityDatabaseHelper;
import app.listener.RegionLoadListener;
import app.net.JsonRequest;
import app.qr.DownloadsFragment;
import app.qr.QrScannerFragment;
import app.qr.RadiosFragment;
import app.qr.RecordsFragment;
import app.qr.RegionsFragment;

import java.util.Set;

/**
 * Main screen: hosts the station list and the other lists picked from the options menu.
 */
public class MainActivity extends ToolbarActivity {

    /**
     * Created once in onCreate and reused, so filter changes and returns from other lists show
     * this same instance instead of a new one.
     */
    private RadiosFragment radiosFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        initToolbar();
        // This is the top-level screen, so the Up arrow is hidden.
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Until the tutorial is recorded as shown, InstructionActivity opens on top with the
        // boolean extra "__item", while this screen still builds underneath.
        if (!getAppHelper().isTutorialShown()) {
            startActivity(new Intent(this, InstructionActivity.class).putExtra("__item", true));
        }
        // The fragment must exist before showStations and loadRadiosFromServer run, because both
        // dereference it.
        radiosFragment = new RadiosFragment();
        radiosFragment.setFilter(RadiosFragment.RadioFilter.All);
        showStations();
        loadRadiosFromServer();
    }

    private void showFragment(Fragment fragment) {
        // replace removes whatever list the container held; commit is asynchronous, so the swap
        // happens after this method returns.
        getSupportFragmentManager().beginTransaction().replace(R.id.lyt_fragment_container, fragment).commit();
    }

    private void showStations() {
        setActionBarTitle(getEradioApp().getTitle());
        // Skips the transaction when the station list is already in place, so choosing a filter
        // while it is shown keeps the same fragment.
        if (!radiosFragment.isAdded()) {
            showFragment(radiosFragment);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.mnu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The four filter items share the station list. It is shown first, so the filter applies
        // to the fragment in view. For example, mnu_podcast maps to Podcast, and only mnu_favorite
        // reaches the final Favorite case.
        if (id == R.id.mnu_all || id == R.id.mnu_live || id == R.id.mnu_podcast || id == R.id.mnu_favorite) {
            showStations();
            radiosFragment.setFilter(id == R.id.mnu_all ? RadiosFragment.RadioFilter.All
                    : id == R.id.mnu_live ? RadiosFragment.RadioFilter.Live
                    : id == R.id.mnu_podcast ? RadiosFragment.RadioFilter.Podcast : RadiosFragment.RadioFilter.Favorite);
        } else if (id == R.id.mnu_regions) {
            // Only the regions and QR scanner branches set a title here; the downloads and records
            // branches leave it unchanged in this method.
            setActionBarTitleRes(R.string.menu_regions);
            showFragment(new RegionsFragment());
        } else if (id == R.id.mnu_downloads) {
            showFragment(new DownloadsFragment());
        } else if (id == R.id.mnu_records) {
            showFragment(new RecordsFragment());
        } else if (id == R.id.mnu_qr_scanner) {
            setActionBarTitleRes(R.string.qr_scanner);
            showFragment(new QrScannerFragment());
        } else if (id == R.id.mnu_timer) {
            startActivity(new Intent(this, TimerActivity.class));
        } else if (id == R.id.mnu_feedback) {
            startActivity(new Intent(this, FeedbackActivity.class));
        } else if (id == R.id.mnu_tv) {
            startActivity(new Intent(this, TvActivity.class));
        } else if (id == R.id.mnu_instruction) {
            startActivity(new Intent(this, InstructionActivity.class));
        } else if (id == R.id.mnu_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.mnu_change_country) {
            // Request code 1 is what onActivityResult matches to know the country picker has
            // returned.
            startActivityForResult(new Intent(this, CountriesActivity.class).putExtra("__stfrslt", true), 1);
        } else if (id == R.id.mnu_night_mode) {
            // The flipped value is first saved as the preference, then applied through the app
            // object.
            boolean nightMode = !getAppHelper().isNightMode();
            getAppHelper().setNightMode(nightMode);
            getEradioApp().setNightMode(nightMode);
        } else if (id == R.id.mnu_exit) {
            // The service receives action 7 through startService before the activity finishes.
            sendServiceAction((byte) 7);
            finish();
        }
        // Returns true for every id, including unmatched ones, so each selection counts as
        // handled.
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the country picker resets state; a cancelled pick keeps the
        // current country's data.
        if (requestCode == 1 && resultCode == RESULT_OK) {
            // The stored regions and the last region belong to the previous country.
            getAppHelper().setConfigVersion(0);
            getAppHelper().setLastCityId(0);
            // Puts the station list back in the container, in case another list was showing,
            // before reloading for the new country.
            showStations();
            loadRadiosFromServer();
        }
    }

    /**
     * Every command to PlayerService goes through here; startService delivers the intent whether
     * or not the service is already running.
     */
    private void sendServiceAction(byte action) {
        Intent intent = new Intent(this, PlayerService.class);
        intent.putExtra("_vuaction", action);
        startService(intent);
    }

    public void showMessage(@StringRes int messageRes) {
        showSnackbarRes(messageRes);
    }

    /**
     * Stations of the chosen country, starred from the stored favourites; without network or on
     * failure the cached list is used.
     */
    public void loadRadiosFromServer() {
        // The spinner is turned on before either branch; both branches end in onStationsLoaded,
        // which turns it off.
        radiosFragment.setRefreshState(true);
        if (!isNetworkAvailable()) {
            // With no network the cached list is used at once, with no request and no error
            // message.
            onStationsLoaded(AppUtils.loadStationsCache(this));
            return;
        }
        // The action is joined with "&", so the base URL must already carry a query part.
        String url = getEradioApp().getApiBaseUrl() + "&action=stations";
        new JsonRequest<>(url, StationsResponse.class, new JsonRequest.JsonCallback<StationsResponse>() {
            @Override
            public void onResult(final boolean success, final StationsResponse response) {
                // All handling is posted to the UI thread, because it touches fragments, the app
                // state and a snackbar.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The event and icon directory change only on full success. Any missing
                        // piece keeps the previous values, shows the error and falls back to the
                        // cache.
                        if (success && response != null && response.stations != null) {
                            getEradioApp().setEvent(response.event);
                            getEradioApp().setBaseUrl(response.iconDirectory);
                            onStationsLoaded(response.stations);
                        } else {
                            showMessage(R.string.msg_load_data_error);
                            onStationsLoaded(AppUtils.loadStationsCache(MainActivity.this));
                        }
                    }
                });
            }
        }).load();
    }

    private void onStationsLoaded(Station[] stations) {
        // A null array skips starring but is still stored and still ends the refresh.
        if (stations != null) {
            Set<String> favorites = getAppHelper().getFavorites();
            for (Station station : stations) {
                // Favourites are kept as strings, so the id is turned into its decimal text, for
                // example 3 becomes "3".
                station.setStarred(favorites.contains("" + station.stationId));
            }
        }
        getEradioApp().setStations(stations);
        // Clears the refresh state of any RadiosFragment at top level or one level of child
        // fragments down.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            endRefresh(fragment);
            for (Fragment child : fragment.getChildFragmentManager().getFragments()) {
                endRefresh(child);
            }
        }
        // Also called directly, because the held fragment may not be attached and then would not
        // appear in the loops above.
        radiosFragment.setRefreshState(false);
    }

    private void endRefresh(Fragment fragment) {
        if (fragment instanceof RadiosFragment) {
            ((RadiosFragment) fragment).setRefreshState(false);
        }
    }

    /**
     * Cities of the chosen country into the city table, then the listener.
     */
    public void loadRegions(final RegionLoadListener listener) {
        String url = getEradioApp().getApiBaseUrl() + "&action=cities";
        new JsonRequest<>(url, CityResponse.class, new JsonRequest.JsonCallback<CityResponse>() {
            @Override
            public void onResult(final boolean success, final CityResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (success && response != null && response.data != null) {
                            CityDatabaseHelper cities = getCityDatabase();
                            // The old country's cities are removed before the new ones go in, and
                            // the version is saved only after the insert, so the listener always
                            // sees the new table.
                            cities.clearCities();
                            cities.insertCities(response.data.cities);
                            getAppHelper().setConfigVersion(response.data.version);
                            listener.onRegionsLoaded();
                        } else {
                            // On failure the table and the stored version stay as they were.
                            listener.onLoadError();
                        }
                    }
                });
            }
        }).load();
    }

    /**
     * Tapping the station that is playing pauses it; any other station opens the player.
     */
    public void onStationClick(Station station) {
        // Pausing needs all three: something is playing, it has the tapped station's id and the
        // player is running. Tapping station 3 while it plays sends action 2; tapping it while it
        // is paused reopens the player through playStation.
        NowPlaying nowPlaying = getEradioApp().getNowPlaying();
        if (nowPlaying != null && nowPlaying.getStationId() == station.stationId
                && getEradioApp().getPlayer().isPlaying()) {
            sendServiceAction((byte) 2);
        } else {
            playStation(station);
        }
    }

    public void playStation(Station station) {
        // The current station and now-playing entry are set before launch, so the player can read
        // them. Action 1 rides on the activity intent here, not on a service intent.
        getEradioApp().setCurrentStation(station);
        getEradioApp().setNowPlaying(NowPlaying.fromStation(station));
        startActivity(new Intent(this, PlayerActivity.class).putExtra("_vuaction", (byte) 1));
    }

    public void playDownloadedPodcast(DownloadedPodcast podcast) {
        playWithoutStation(podcast.toNowPlaying(this));
    }

    public void playRecording(Recording recording) {
        playWithoutStation(recording.toNowPlaying(this));
    }

    private void playWithoutStation(NowPlaying nowPlaying) {
        // Downloads and recordings have no station, so the current station is cleared. Action 1
        // goes straight to the service, and the player opens without an action extra.
        getEradioApp().setCurrentStation(null);
        getEradioApp().setNowPlaying(nowPlaying);
        sendServiceAction((byte) 1);
        startActivity(new Intent(this, PlayerActivity.class));
    }

    /**
     * Starts or stops a recording in PlayerService.
     */
    public void toggleRecording() {
        sendServiceAction((byte) 10);
    }
}
