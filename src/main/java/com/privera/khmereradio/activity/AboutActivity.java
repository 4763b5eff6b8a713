/*
 * Shows a static about screen: sets its layout, then sets up the toolbar that the parent class
 * provides.
 */
package com.privera.khmereradio.activity;

import android.os.Bundle;

import com.jsmedia.android.eradio.privera.R;

public class AboutActivity extends ToolbarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_about);

        initToolbar();
    }
}
