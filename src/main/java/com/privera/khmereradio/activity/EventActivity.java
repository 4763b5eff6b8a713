/*
 * Shows a full-screen event taken from the application object: its image, an optional snowfall
 * layer and a countdown over the event's duration in seconds. Back is ignored until the countdown
 * ends. When it ends, the remaining-time text is swapped for the close button. Views are looked up
 * through an id-to-view cache that is built on first use.
 */
package com.privera.khmereradio.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.model.EventInfo;

import app.radio.core.ViewIds;

import java.util.HashMap;

public final class EventActivity extends Activity {

    private HashMap viewCache;
    private CountDownTimer countDownTimer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event);

        EventInfo event = getApp().getEvent();

        // The snowfall view is part of the layout by default and is removed when the event has no
        // snowfall.
        if (!event.snowfall) {
            ((FrameLayout) findCachedView(ViewIds.lytRoot)).removeView(findCachedView(ViewIds.vwSnowfall));
        }
        ((SimpleDraweeView) findCachedView(ViewIds.imgEvent)).setImageURI(event.imageUrl);
        // Tapping the image opens the link with an ACTION_VIEW intent, and only when a link is
        // set.
        if (event.link != null) {
            findCachedView(ViewIds.imgEvent).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    Uri uri = Uri.parse(event.link);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(intent);
                }
            });
        }

        // The duration is in seconds: 10 gives a 10000 ms timer that ticks each second. A tick
        // with 4500 ms left shows 4, because of integer division.
        countDownTimer = new CountDownTimer(event.duration * 1000L, 1000L) {
            @Override
            public void onTick(long millisUntilFinished) {
                String format = getString(R.string.remain_duration_f);
                String remainDuration = String.format(format, millisUntilFinished / 1000);

                ((TextView) findCachedView(ViewIds.txtDuration)).setText(remainDuration);
            }

            @Override
            public void onFinish() {
                findCachedView(ViewIds.txtDuration).setVisibility(View.GONE);
                findCachedView(ViewIds.imgClose).setVisibility(View.VISIBLE);
            }
        }.start();
    }

    @Override
    protected void onDestroy() {
        // A running countdown would keep this screen and update its views after it is gone.
        countDownTimer.cancel();
        super.onDestroy();
    }

    public final EradioApp getApp() {
        return EradioApp.getInstance();
    }

    @Override
    public void onBackPressed() {
        ImageView imgClose = (ImageView) findCachedView(ViewIds.imgClose);
        // Back only works once the close button is visible, so the event can't be dismissed before
        // the countdown ends.
        if (imgClose.getVisibility() == View.VISIBLE) {
            super.onBackPressed();
        }
    }

    public final void onCloseClick(View view) {
        finish();
    }

    /**
     * Caches each lookup by id. A null result is stored too, but it reads as a miss, so that id is
     * looked up again on the next call.
     */
    public View findCachedView(int i) {
        if (viewCache == null) {
            viewCache = new HashMap();
        }
        View view = (View) viewCache.get(i);
        if (view == null) {
            view = findViewById(i);
            viewCache.put(i, view);
        }
        return view;
    }
}
