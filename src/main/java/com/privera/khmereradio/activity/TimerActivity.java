/*
 * Lets the user set or clear a timer, in minutes, that is sent to PlayerService. When the app
 * reports a duration above zero, the screen opens with the switch on and the remaining minutes
 * filled in. The switch shows or hides the duration field. The define button checks the input,
 * sends the value to the service as a start command and closes the screen.
 */
package com.privera.khmereradio.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.EditText;
import android.widget.Switch;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.service.PlayerService;

/**
 * Application timer
 */
public class TimerActivity extends ToolbarActivity
        implements View.OnClickListener, OnCheckedChangeListener {

    private EditText durationInput;
    private Switch timerSwitch;
    private View durationLayout;

    private void initViews() {
        setContentView(R.layout.activity_timer);
        durationInput = (EditText) findViewById(R.id.etxt_duration);
        timerSwitch = (Switch) findViewById(R.id.sw_timer);
        timerSwitch.setOnCheckedChangeListener(this);

        durationLayout = findViewById(R.id.lyt_duration);

        findViewById(R.id.btn_define).setOnClickListener(this);
    }

    /**
     * Turning the switch on here also fires onCheckedChanged when the state actually changes, and
     * that reveals the duration field.
     */
    private void loadTimerState() {
        if (getEradioApp().getDurationMinutes() > 0) {
            timerSwitch.setChecked(true);

            // Shows the minutes still left rather than the duration first set; the string
            // concatenation turns the number into text.
            String minutes = "" + getEradioApp().getRemainingMinutes();
            durationInput.setText(minutes);
        }
    }

    /**
     * With the switch off, duration stays 0 and is sent without validation. With it on, only 1 to
     * 299 minutes pass: "45" is sent, while "300", "0", "" or "abc" show the invalid-duration
     * snackbar and keep the activity open.
     */
    private void submitTimer() {
        int duration = 0;
        if (timerSwitch.isChecked()) {
            String minutes = durationInput.getText().toString().trim();

            // An empty field, or text that is not a number, counts as 0 and is rejected below.
            try {
                duration = minutes.length() == 0 ? 0 : Integer.parseInt(minutes);
            } catch (NumberFormatException e) {
                duration = 0;
            }
            boolean validDuration = duration > 0 && duration < 300;

            if (!validDuration) {
                showSnackbarRes(R.string.msg_invalid_duration);
                return;
            }
        }
        // The confirmation toast appears only for a real duration; sending zero is silent.
        if (duration > 0) {
            String message = getString(R.string.msg_timer_defined_f);
            showToast(String.format(message, duration));
        }

        Intent intent = new Intent(this, PlayerService.class);
        // The action code is stored as a byte, so whoever reads it must fetch it as a byte; the
        // minutes go as an int under their own key.
        intent.putExtra("_vuaction", (byte) 8);
        intent.putExtra("_vuaction8", duration);

        startService(intent);
        finish();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden field takes up no space in the layout.
     */
    private void setDurationVisible(boolean visible) {
        int durationVisibility = visible ? View.VISIBLE : View.GONE;
        durationLayout.setVisibility(durationVisibility);
        if (visible) {
            durationInput.requestFocus();
        }
    }

    /**
     * OnCheckedChangeListener implementation
     */
    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean checked) {
        setDurationVisible(checked);
    }

    /**
     * OnClickListener implement
     */
    @Override
    public void onClick(View v) {
        int viewId = v.getId();
        if (viewId == R.id.btn_define) {
            submitTimer();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // initViews must run before loadTimerState, which uses the switch and input it finds. It
        // must also run before initToolbar, which looks up the toolbar in the layout it sets.
        initViews();
        initToolbar();
        setTitle(R.string.timer);

        loadTimerState();
    }
}
