/*
 * Adds the layout wiring shared by screens with a toolbar. It installs the toolbar as the action
 * bar with an up arrow and finds the coordinator layout that anchors snackbars. It can also set up
 * a swipe-refresh layout and a vertical list with dividers. Subclasses call initToolbar, and
 * initRecyclerView when they have the list, after setContentView, because both look views up by id
 * in the current layout.
 */
package com.privera.khmereradio.activity;

import android.annotation.SuppressLint;
import android.view.MenuItem;
import android.view.View;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jsmedia.android.eradio.privera.R;

@SuppressLint("Registered")
public class ToolbarActivity extends BaseActivity {

    /**
     * Set only by initToolbar. All the snackbar helpers here anchor to it, so they need
     * initToolbar to have run first.
     */
    private CoordinatorLayout coordinatorLayout;
    /**
     * Set only by initRecyclerView; setRefreshing depends on it.
     */
    protected SwipeRefreshLayout swipeRefresh;
    protected RecyclerView recyclerView;

    protected void initRecyclerView() {
        swipeRefresh = (SwipeRefreshLayout) findViewById(R.id.lyt_swipe_refresh);
        int color1 = ContextCompat.getColor(this, R.color.appColor);
        int color2 = ContextCompat.getColor(this, R.color.appColorDark);
        // The refresh spinner cycles through the app's two theme colors.
        swipeRefresh.setColorSchemeColors(color1, color2);

        recyclerView = (RecyclerView) findViewById(R.id.rcl_common);

        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        DividerItemDecoration myDecoration = new DividerItemDecoration(this,
                LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(myDecoration);
    }

    protected void initToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.tlb_main);
        setSupportActionBar(toolbar);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        coordinatorLayout = (CoordinatorLayout) findViewById(R.id.lyt_coordinator);
    }

    /**
     * Public, unlike the String version, so code outside the activity hierarchy can show a
     * snackbar with an action.
     */
    public void showActionSnackbarRes(@StringRes int messageRes, View.OnClickListener callback) {
        String message = getString(messageRes);
        showActionSnackbar(message, callback);
    }

    protected void showActionSnackbar(String message, View.OnClickListener callback) {
        showSnackbar(coordinatorLayout, message, callback);
    }

    protected void setRefreshing(boolean refreshing) {
        swipeRefresh.setRefreshing(refreshing);
    }

    protected void showSnackbarMessage(String message) {
        showSnackbar(coordinatorLayout, message, null);
    }

    public void showSnackbarRes(@StringRes int messageRes) {
        showSnackbarMessage(getString(messageRes));
    }

    /**
     * Every menu item is reported as handled, so none reaches the default handling. Only the home
     * (up) item has an effect, and it acts like the back button.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
        }
        return true;
    }
}
