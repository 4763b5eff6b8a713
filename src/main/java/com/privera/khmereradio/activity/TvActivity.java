/*
 * Screen that offers a separate TV app for installation. onInstallClick opens the app's store
 * listing when a network is available and shows a no-internet snackbar otherwise.
 */
package com.privera.khmereradio.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import com.jsmedia.android.eradio.privera.R;

public class TvActivity extends ToolbarActivity {

    private void initLayout() {
        setContentView(R.layout.activity_tv);
    }

    private void openUrl(String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        initLayout();
        initToolbar();
        setTitle(R.string.tv);
    }

    /**
     * The market: link opens the store app. If starting it throws, for instance when no app
     * handles that scheme, the same listing is opened as a web page instead.
     */
    public void onInstallClick(View view) {
        if (isNetworkAvailable()) {
            try {
                String marketLink = "market://details?id=com.example.vietnametv";
                openUrl(marketLink);
            } catch (Exception e) {
                e.printStackTrace();
                openUrl("https://play.google.com/store/apps/details?id=com.example.vietnametv");
            }
        } else {
            showSnackbarRes(R.string.msg_no_internet);
        }
    }
}
