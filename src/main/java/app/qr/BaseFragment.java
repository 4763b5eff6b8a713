/*
 * Gives fragments short paths to logging, the application singleton, the city database, the
 * settings store and a connectivity check. Each is looked up on every call rather than kept in a
 * field.
 */
package app.qr;

import androidx.fragment.app.Fragment;

import com.privera.khmereradio.app.AppPrefs;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.utility.AppUtils;

import app.db.CityDatabaseHelper;
import app.net.NetworkUtil;

/**
 * Shared helpers for fragments; each lookup goes through the host context returned by getActivity().
 */
public class BaseFragment extends Fragment {

    protected void logMessage(String msg) {
        AppUtils.logMessage(msg);
    }

    protected EradioApp getEradioApp() {
        return EradioApp.getInstance();
    }

    CityDatabaseHelper getRegionCache() {
        return CityDatabaseHelper.getInstance(getActivity());
    }

    /**
     * Returns false while the fragment is detached and getActivity() is null, so callers treat a
     * detached fragment as offline.
     */
    boolean hasInternet() {
        if (getActivity() == null) {
            return false;
        }
        return NetworkUtil.isOnline(getActivity());
    }

    AppPrefs getAppSettings() {
        return AppPrefs.getInstance(getActivity());
    }
}
