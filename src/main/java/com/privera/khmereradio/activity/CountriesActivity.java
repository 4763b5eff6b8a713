/*
 * Lets the user pick a country, stores it in the application object, then either returns to a
 * caller or opens the main screen. If a country is already stored, the screen skips straight to
 * the main screen unless the intent asks for a result. The list is fetched as JSON from the API,
 * and swipe-to-refresh runs the same fetch. Results are handled on the UI thread, where the
 * adapter is created once and then refilled.
 */
package com.privera.khmereradio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.model.Country;
import com.privera.khmereradio.model.CountryResponse;

import app.ui.adapter.ItemAdapter;
import app.ui.adapter.OnItemClickListener;
import app.net.JsonRequest;

public class CountriesActivity extends ToolbarActivity implements OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    private ItemAdapter<Country> countryAdapter;
    /**
     * Set only in onCreate, and only when a country is already stored; on selection it chooses
     * between setResult and opening the main screen.
     */
    private Boolean fromResult = false;

    private void initLayout() {
        setContentView(R.layout.activity_countries);
    }

    /**
     * The view work in the callback is posted with runOnUiThread, which stops the spinner whether
     * the load succeeded or not.
     */
    private void loadCountries() {
        setRefreshing(true);
        String url = getEradioApp().getApiBaseUrl() + "&action=countries";
        new JsonRequest<>(url, CountryResponse.class, new JsonRequest.JsonCallback<CountryResponse>() {
            @Override
            public void onResult(boolean successful, final CountryResponse response) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        setRefreshing(false);
                        if (successful && response != null) {
                            // Created on the first successful load, so later refreshes replace the
                            // items but keep the same adapter on the RecyclerView.
                            if (countryAdapter == null) {
                                countryAdapter = new ItemAdapter<>(CountriesActivity.this);
                                recyclerView.setAdapter(countryAdapter);
                            }
                            countryAdapter.setItems(response.countries);
                        } else {
                            showActionSnackbarRes(R.string.msg_load_data_error, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    finish();
                                }
                            });
                        }
                    }
                });
            }
        }).load();
    }

    @Override
    public void onItemClick(int position) {
        Country country = countryAdapter.getItem(position);
        getEradioApp().setCountry(country);
        // A caller waiting for a result gets RESULT_OK; otherwise the main screen opens. Either
        // way this screen finishes.
        if (fromResult) {
            setResult(RESULT_OK);
        } else {
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onRefresh() {
        loadCountries();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // With no stored country the picker always shows. With one, it shows only when the extra
        // asks for a result, and otherwise closes before any layout is set.
        if (getEradioApp().getCountry() != null) {
            fromResult = getIntent().getBooleanExtra("__stfrslt", false);
            if (!fromResult) {
                startActivity(new Intent(this, MainActivity.class));
                finish();
                return;
            }
        }

        initLayout();
        initToolbar();
        // Up navigation stays visible only when the screen was opened for a result.
        if (getSupportActionBar() != null && !fromResult) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        }

        //SWIPE REFRESH
        initRecyclerView();
        swipeRefresh.setOnRefreshListener(this);

        if (isNetworkAvailable()) {
            //START LOADING
            loadCountries();
        } else {
            showActionSnackbarRes(R.string.msg_no_internet, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();
                }
            });
        }
    }
}
