package com.privera.khmereradio.activity;

import static com.privera.khmereradio.TestSupport.openMainScreen;
import static com.privera.khmereradio.TestSupport.server;
import static com.privera.khmereradio.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.app.EradioApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    private static String rowText(RecyclerView list, int position, int viewId) {
        list.measure(0, 0);
        list.layout(0, 0, 1000, 4000);
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId)).getText().toString();
    }

    @Test
    public void launcherListsCountriesAndPickOpensMainScreenWithStations() throws Exception {
        server();
        CountriesActivity countries = Robolectric.buildActivity(CountriesActivity.class).setup().get();
        RecyclerView list = countries.findViewById(R.id.rcl_common);
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() == 3);
        assertEquals("Cambodia", rowText(list, 0, R.id.txt_title));
        list.findViewHolderForAdapterPosition(0).itemView.performClick();

        Intent next = shadowOf(countries).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("KHM", EradioApp.getInstance().getCountry().code3);

        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        waitFor(() -> EradioApp.getInstance().getStations() != null);
        RecyclerView stations = main.findViewById(R.id.rcl_common);
        waitFor(() -> stations.getAdapter().getItemCount() == 5);
        assertEquals("Phnom Penh Live FM 105", rowText(stations, 0, R.id.txt_name));
        assertEquals("Cambodia Radios - Tunewave", main.getSupportActionBar().getTitle().toString());
    }
}
