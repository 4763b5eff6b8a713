/*
 * Base for list screens: it binds a swipe-refresh layout and a vertical RecyclerView with
 * dividers, both found by fixed ids in the subclass's layout, and turns a failed connectivity
 * check into a user message. Subclasses call initViews before using either field, or only
 * initRecyclerView when they never touch the refresh layout.
 */
package app.qr;

import android.view.View;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.activity.MainActivity;

public class BaseListFragment extends BaseFragment {

    /**
     * Set only by initRefreshLayout, so setRefreshing needs initViews to have run first or it
     * dereferences null.
     */
    SwipeRefreshLayout refreshLayout;
    RecyclerView recyclerView;

    private void initRefreshLayout(View view) {
        refreshLayout = view.findViewById(R.id.lyt_swipe_refresh);
        if (getActivity() != null) {
            refreshLayout.setColorSchemeColors(
                    ContextCompat.getColor(getActivity(), R.color.appColor),
                    ContextCompat.getColor(getActivity(), R.color.appColorDark));
        }
    }

    boolean checkInternet() {
        if (hasInternet()) {
            return true;
        }
        // The message goes through the host cast to MainActivity, so this needs an attached
        // MainActivity host.
        getMainActivity().showMessage(R.string.msg_no_internet);
        return false;
    }

    void initViews(View view) {
        initRefreshLayout(view);
        initRecyclerView(view);
    }

    void initRecyclerView(View view) {
        recyclerView = view.findViewById(R.id.rcl_common);
        recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Tells RecyclerView that adapter changes do not change its own size, so item updates need
        // not re-measure the list view itself.
        recyclerView.setHasFixedSize(true);
        DividerItemDecoration itemDecoration = new DividerItemDecoration(getActivity(), LinearLayoutManager.VERTICAL);
        recyclerView.addItemDecoration(itemDecoration);
    }

    void setRefreshing(boolean refreshing) {
        refreshLayout.setRefreshing(refreshing);
    }

    protected MainActivity getMainActivity() {
        return (MainActivity) getActivity();
    }
}
