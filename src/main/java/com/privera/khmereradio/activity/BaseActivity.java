/*
 * Shared base for the app's activities. It gives thin wrappers over app-wide singletons: the app
 * object's now-playing state and player, preferences, the city database and the network check. It
 * also has common UI helpers for snackbars, toasts, action bar titles and banner ad sizing. The
 * resource-id variants resolve the string first and then call the String versions, so both paths
 * behave the same.
 */
package com.privera.khmereradio.activity;

import android.annotation.SuppressLint;
import android.graphics.Color;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.StringRes;
import androidx.appcompat.app.AppCompatActivity;
import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.gms.ads.AdSize;
import com.google.android.material.snackbar.Snackbar;
import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.app.AppPrefs;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.model.NowPlaying;
import com.privera.khmereradio.utility.AppUtils;

import app.db.CityDatabaseHelper;
import app.net.NetworkUtil;
import app.player.Player;

@SuppressLint("Registered")
public class BaseActivity extends AppCompatActivity {

    /**
     * Uses this activity as the context for the connectivity check.
     */
    protected boolean isNetworkAvailable() {
        return NetworkUtil.isOnline(this);
    }

    protected NowPlaying getNowPlaying() {
        return getEradioApp().getNowPlaying();
    }

    protected Player getPlayer() {
        return getEradioApp().getPlayer();
    }

    protected AppPrefs getAppHelper() {
        return AppPrefs.getInstance(this);
    }

    /**
     * With a callback, the snackbar stays until dismissed and shows an OK action that runs the
     * callback. Without one, it uses the long duration and has no action. The message text is made
     * white only when the standard snackbar text view is found in the snackbar's view.
     */
    protected void showSnackbar(CoordinatorLayout layout, String message, final View.OnClickListener callback) {
        final int duration = callback == null ? Snackbar.LENGTH_LONG : Snackbar.LENGTH_INDEFINITE;
        Snackbar s = Snackbar.make(layout, message, duration);
        TextView tv = (TextView) s.getView().findViewById(R.id.snackbar_text);
        if (tv != null) {
            tv.setTextColor(Color.WHITE);
        }
        if (callback != null) {
            s.setAction(R.string.ok, callback);
        }
        s.show();
    }

    /**
     * Does nothing when the activity has no support action bar, for example before a toolbar has
     * been set as the action bar.
     */
    protected void setActionBarTitle(String title) {
        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    protected void logMessage(String message) {
        AppUtils.logMessage(message);
    }

    protected void showToast(String text) {
        AppUtils.showToast(this, text);
    }

    protected void setActionBarTitleRes(@StringRes int title) {
        setActionBarTitle(getString(title));
    }

    protected void showToastRes(@StringRes int resid) {
        showToast(getString(resid));
    }

    /**
     * Each accessor reads through the application singleton rather than keeping its own reference.
     */
    protected EradioApp getEradioApp() {
        return EradioApp.getInstance();
    }

    protected CityDatabaseHelper getCityDatabase() {
        return CityDatabaseHelper.getInstance(this);
    }

    /**
     * Get the ad size
     *
     * @return ad size
     */
    protected AdSize getAdSize() {
        // Determine the screen width (less decorations) to use for the ad width.
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);

        float density = outMetrics.density;

        float adWidthPixels = outMetrics.widthPixels;

        // Turns the display width from pixels into density-independent units, which the adaptive
        // banner size takes. For example, 1080 px at density 2.75 gives 392.7, which the int cast
        // truncates to 392.
        int adWidth = (int) (adWidthPixels / density);
        return AdSize.getCurrentOrientationAnchoredAdaptiveBannerSize(this, adWidth);
    }
}
