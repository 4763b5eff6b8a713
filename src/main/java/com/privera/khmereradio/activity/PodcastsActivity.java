/*
 * Lists older podcasts of the current station, fetched from the API, and returns the tapped one to
 * the caller as a result. onCreate loads the list once and pull-to-refresh loads it again; the
 * request callback switches to the UI thread before touching views. A tap puts the podcast as JSON
 * under "__pksp" with RESULT_OK and finishes, and the player screen plays what it receives.
 */
package com.privera.khmereradio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.jsmedia.android.eradio.privera.R;
import app.net.JsonRequest;
import app.ui.adapter.ItemAdapter;
import app.ui.adapter.OnItemClickListener;
import com.privera.khmereradio.model.Podcast;
import com.privera.khmereradio.model.PodcastResponse;
import com.privera.khmereradio.utility.AppUtils;

public class PodcastsActivity extends ToolbarActivity implements OnItemClickListener,
        SwipeRefreshLayout.OnRefreshListener {

    /**
     * Created on the first successful load and reused afterwards, so refreshes only replace its
     * items.
     */
    private ItemAdapter<Podcast> podcastAdapter;

    private void setupContentView() {
        setContentView(R.layout.activity_podcasts);
    }

   /**
    * Requests the podcasts action for the current station's service id and shows the refresh
    * spinner until the callback runs.
    */
   private void loadPodcasts() {
        setRefreshing(true);
        String url = getEradioApp().getApiBaseUrl() + "&action=podcasts&id=" +
                getEradioApp().getCurrentStation().getServiceId();
        JsonRequest<PodcastResponse> request = new JsonRequest<>(url, PodcastResponse.class,
                new JsonRequest.JsonCallback<PodcastResponse>() {
                    @Override
                    public void onResult(boolean success, final PodcastResponse response) {
                        // The callback may arrive off the UI thread, so view work is posted to it.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                setRefreshing(false);

                                if (success && response != null) {
                                    if (podcastAdapter == null) {
                                        podcastAdapter = new ItemAdapter<Podcast>(PodcastsActivity.this);
                                        recyclerView.setAdapter(podcastAdapter);
                                    }

                                    podcastAdapter.setItems(response.podcasts);

                                } else {
                                    // On failure the snackbar's action closes the screen without
                                    // setting a result.
                                    showActionSnackbarRes(R.string.msg_load_data_error,
                                            new View.OnClickListener() {
                                                @Override
                                                public void onClick(View view) {
                                                    finish();
                                                }
                                            });
                                }
                            }
                        });
                    }
                });

        // Dispatch request
        request.load();
    }

    @Override
    public void onItemClick(int itemPosition) {
        // Positions refer to the adapter, so this relies on a list having loaded.
        Podcast podcast = podcastAdapter.getItem(itemPosition);

        String podcastJson = AppUtils.gson.toJson(podcast);

        Intent i = new Intent();
        i.putExtra("__pksp", podcastJson);
        setResult(RESULT_OK, i);
        finish();
    }

    @Override
    public void onRefresh() {
        loadPodcasts();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setupContentView();
        initToolbar();
        initRecyclerView();

        swipeRefresh.setOnRefreshListener(this);

        setTitle(String.format(getString(R.string.older_podcasts_for_f), getEradioApp().getCurrentStation().name));


        loadPodcasts();

    }
}
