/*
 * Drives the country picker and the station list screen through Robolectric against a local radio
 * API server, checking what the user sees. Each test picks or stores a country, waits for stations
 * to load, then reads rows from the shared `rcl_common` list. The tests also check filters,
 * search, favourites, regions, night mode and the offline cache. Shared state lives in the app
 * singleton and its stored preferences, so the tests read stations, the chosen country and the
 * now-playing station from there. Rows are read only after a forced layout, because RecyclerView
 * binds no view holders before one.
 */
package com.privera.khmereradio.activity;

import static com.privera.khmereradio.TestSupport.network;
import static com.privera.khmereradio.TestSupport.openMainScreen;
import static com.privera.khmereradio.TestSupport.runStartedServices;
import static com.privera.khmereradio.TestSupport.server;
import static com.privera.khmereradio.TestSupport.snackbar;
import static com.privera.khmereradio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatDelegate;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.app.AppPrefs;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.model.NowPlaying;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowPopupMenu;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    /**
     * Measures and lays the list out at 1000 by 4000 pixels so rows get bound. Without this,
     * `findViewHolderForAdapterPosition` returns null and the callers would fail on `itemView`.
     */
    private static RecyclerView laidOut(RecyclerView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return list;
    }

    private static String rowText(RecyclerView list, int position, int viewId) {
        View row = laidOut(list).findViewHolderForAdapterPosition(position).itemView;
        return ((TextView) row.findViewById(viewId)).getText().toString();
    }

    /**
     * Subtracts one because the adapter keeps an extra count row after the stations. For example,
     * four stations give five items, with "(4)" at position 4, and this returns 4. An empty
     * result, such as a region with no station, still has that one row and gives 0.
     */
    private static int rows(View root) {
        return ((RecyclerView) root.findViewById(R.id.rcl_common)).getAdapter().getItemCount() - 1;
    }

    private static int rows(Activity activity) {
        return rows(activity.getWindow().getDecorView());
    }


    /**
     * Covers first start: three countries come from the server, and tapping one stores it and
     * opens the main screen with that country's stations, title and tutorial.
     */
    @Test
    public void pickedCountryIsStoredAndOpensMainScreenWithItsStations() throws Exception {
        server();
        CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class).setup().get();
        RecyclerView list = countries.findViewById(R.id.rcl_common);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        // Position 0 is the country whose code is later stored as "KHM".
        laidOut(list).findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(countries).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("KHM", EradioApp.getInstance().getCountry().code3);
        // The main screen is built from the very intent the picker started, so its extras reach
        // `MainActivity` as in real use.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> EradioApp.getInstance().getStations() != null);
        RecyclerView stations = main.findViewById(R.id.rcl_common);
        // Four stations are expected, so the adapter holds five items.
        waitFor(() -> rows(main) == 4);
        assertEquals("Phnom Penh Live FM 105", rowText(stations, 0, R.id.txt_name));
        assertEquals("(4)", rowText(stations, 4, R.id.txt_row_count));
        SimpleDraweeView icon = laidOut(stations).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_thumbnail);
        waitFor(() -> icon.getHierarchy().hasImage());
        assertEquals("Cambodia Radios - Tunewave", main.getSupportActionBar().getTitle().toString());
        // First start: the tutorial is required.
        Intent tutorial = shadowOf(main).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), tutorial.getComponent().getClassName());
        // The tutorial intent must carry `__item` set to true; the `false` default makes the check
        // fail if the extra is missing.
        assertTrue(tutorial.getBooleanExtra("__item", false));
    }

    @Test
    public void storedCountrySkipsTheListChangeReturnsAndNoNetworkSays() throws Exception {
        // Storing "KHM" first makes a plain picker launch forward straight to the main screen and
        // finish itself.
        openMainScreen("KHM").get();
        CountriesActivity start = Robolectric.buildActivity(CountriesActivity.class).setup().get();
        assertEquals(MainActivity.class.getName(), shadowOf(start).getNextStartedActivity().getComponent().getClassName());
        assertTrue(start.isFinishing());

        // With `__stfrslt` set, the picker stays open as a chooser and returns `RESULT_OK` instead
        // of forwarding. Position 1 switches the stored country to "THA".
        CountriesActivity pick = Robolectric.buildActivity(CountriesActivity.class,
                new Intent().putExtra("__stfrslt", true)).setup().get();
        RecyclerView list = pick.findViewById(R.id.rcl_common);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        laidOut(list).findViewHolderForAdapterPosition(1).itemView.performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        assertEquals("THA", EradioApp.getInstance().getCountry().code3);

        // With the network off, opening the picker only shows the no-internet snackbar.
        network(false);
        CountriesActivity offline = Robolectric.buildActivity(CountriesActivity.class,
                new Intent().putExtra("__stfrslt", true)).setup().get();
        assertEquals(offline.getString(R.string.msg_no_internet), snackbar(offline));
    }

    @Test
    public void filtersSearchFavouritesNowPlayingAndTheCacheWithoutNetwork() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        waitFor(() -> rows(main) == 4);
        // Each menu filter replaces the previous one. On the four stations, live leaves 3, podcast
        // 2, and favourites 0 before anything is starred.
        shadowOf(main).clickMenuItem(R.id.mnu_live);
        assertEquals(3, rows(main));
        shadowOf(main).clickMenuItem(R.id.mnu_podcast);
        assertEquals(2, rows(main));
        shadowOf(main).clickMenuItem(R.id.mnu_favorite);
        assertEquals(0, rows(main));

        shadowOf(main).clickMenuItem(R.id.mnu_live);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.tlb_main)).getMenu().findItem(R.id.mnu_search).getActionView();
        // The search text narrows the current filter. "btb" leaves one live station, and "talk"
        // leaves none among live stations.
        search.setQuery("btb", false);
        assertEquals(1, rows(main));
        search.setQuery("talk", false);
        assertEquals(0, rows(main));
        // The query survives a filter change: with "talk" still set, switching to all shows the
        // one matching station. Clearing the query restores all four.
        shadowOf(main).clickMenuItem(R.id.mnu_all);
        assertEquals(1, rows(main));
        search.setQuery("", false);
        assertEquals(4, rows(main));

        // Row menu: favourite, kept through a reload from the server.
        RecyclerView list = main.findViewById(R.id.rcl_common);
        // The options button of row 2 opens a popup, and its add-to-favourite item is fired
        // through the shadow listener.
        laidOut(list).findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.txt_radio_option).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.mnu_add_to_favorite));
        // The reload from the server must keep the star, so the wait ends only when station 2 of
        // the new array is starred.
        main.loadRadiosFromServer();
        waitFor(() -> EradioApp.getInstance().getStations()[2].isStarred());
        shadowOf(main).clickMenuItem(R.id.mnu_favorite);
        assertEquals(1, rows(main));
        // Starred stations show a "* " before their name.
        assertEquals("* Khmer Talk Podcast", rowText(list, 0, R.id.txt_name));

        shadowOf(main).clickMenuItem(R.id.mnu_all);
        EradioApp.getInstance().setNowPlaying(NowPlaying.fromStation(EradioApp.getInstance().getStations()[1]));
        // The adapter is told to rebind and the list is laid out again, so each row reads the new
        // now-playing station. Only row 1 shows the indicator.
        list.getAdapter().notifyDataSetChanged();
        laidOut(list);
        assertEquals(View.GONE, list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.img_now_playing).getVisibility());
        assertEquals(View.VISIBLE, list.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.img_now_playing).getVisibility());

        // Exit caches the stations in the service; without network the next start uses them.
        shadowOf(main).clickMenuItem(R.id.mnu_exit);
        runStartedServices();
        assertTrue(main.isFinishing());
        // Exit clears the in-memory stations, so the offline start below can only get them from
        // the cache.
        assertNull(EradioApp.getInstance().getStations());
        // An exit again before a list has loaded keeps the cached one.
        shadowOf(main).clickMenuItem(R.id.mnu_exit);
        runStartedServices();
        network(false);
        // Built without an intent and without network, so the four rows and the star on station 2
        // must come from the cached list.
        MainActivity offline = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> EradioApp.getInstance().getStations() != null);
        assertEquals(4, rows(offline));
        assertTrue(EradioApp.getInstance().getStations()[2].isStarred());
    }

    @Test
    public void regionsComeFromTheServerAndShowTheirStations() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        // The config version starts at 0 and becomes 3 once the regions request answers. The
        // version is the sign that the request ran.
        assertEquals(0, AppPrefs.getInstance(main).getConfigVersion());
        shadowOf(main).clickMenuItem(R.id.mnu_regions);
        waitFor(() -> AppPrefs.getInstance(main).getConfigVersion() == 3);
        // The regions list is found through the root view of `lyt_current_region`, not through the
        // activity's own `rcl_common`.
        View regions = main.findViewById(R.id.lyt_current_region).getRootView();
        RecyclerView list = regions.findViewById(R.id.rcl_common);
        waitFor(() -> list.getAdapter().getItemCount() == 6);
        assertEquals("Battambang", rowText(list, 0, R.id.txt_title));
        // Position 4 is the "other regions" label among the six items.
        assertEquals(main.getString(R.string.other_regions), rowText(list, 4, R.id.txt_title));

        // Siem Reap (3): station 4 by its city, station 2 by a substation's city.
        list.findViewHolderForAdapterPosition(3).itemView.performClick();
        // Idling the main looper runs the work the click posted before the region content is read.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        View content = main.findViewById(R.id.lyt_region_content);
        assertEquals("Siem Reap", ((TextView) main.findViewById(R.id.txt_current_region)).getText().toString());
        assertEquals(2, rows(content));
        main.findViewById(R.id.img_back).performClick();
        assertEquals(View.GONE, content.getVisibility());
        // Kampot (4) has no station.
        laidOut(list).findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(0, rows(content));

        // The last region reopens, from the stored cities without a new request.
        shadowOf(main).clickMenuItem(R.id.mnu_all);
        shadowOf(main).clickMenuItem(R.id.mnu_regions);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals("Kampot", ((TextView) main.findViewById(R.id.txt_current_region)).getText().toString());
        assertEquals(View.VISIBLE, main.findViewById(R.id.lyt_region_content).getVisibility());

        // Another country from the menu: Regions shows its cities, no region open.
        shadowOf(main).clickMenuItem(R.id.mnu_change_country);
        // Changing country starts the picker for a result. The same intent and the picker's result
        // code are then handed back to the main screen.
        Intent change = shadowOf(main).getNextStartedActivityForResult().intent;
        CountriesActivity pick = Robolectric.buildActivity(CountriesActivity.class, change).setup().get();
        RecyclerView countries = pick.findViewById(R.id.rcl_common);
        waitFor(() -> countries.getAdapter() != null && countries.getAdapter().getItemCount() == 3);
        laidOut(countries).findViewHolderForAdapterPosition(1).itemView.performClick();
        shadowOf(main).receiveResult(change, shadowOf(pick).getResultCode(), null);
        shadowOf(main).clickMenuItem(R.id.mnu_regions);
        // Version 1 here, against 3 for KHM, shows the regions for THA were loaded fresh.
        waitFor(() -> AppPrefs.getInstance(main).getConfigVersion() == 1);
        RecyclerView cities = main.findViewById(R.id.lyt_current_region).getRootView().findViewById(R.id.rcl_common);
        waitFor(() -> cities.getAdapter().getItemCount() == 3);
        assertEquals("Bangkok", rowText(cities, 0, R.id.txt_title));
        assertEquals(View.GONE, main.findViewById(R.id.lyt_current_region).getVisibility());
    }

    @Test
    public void nightModeSwitchesBothWays() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        // A plain toggle: no check box that would stay empty.
        assertFalse(((Toolbar) main.findViewById(R.id.tlb_main)).getMenu().findItem(R.id.mnu_night_mode).isCheckable());
        // Each click flips both the stored preference and the AppCompat default night mode.
        shadowOf(main).clickMenuItem(R.id.mnu_night_mode);
        assertTrue(AppPrefs.getInstance(main).isNightMode());
        assertEquals(AppCompatDelegate.MODE_NIGHT_YES, AppCompatDelegate.getDefaultNightMode());
        shadowOf(main).clickMenuItem(R.id.mnu_night_mode);
        assertEquals(AppCompatDelegate.MODE_NIGHT_NO, AppCompatDelegate.getDefaultNightMode());
    }
}
