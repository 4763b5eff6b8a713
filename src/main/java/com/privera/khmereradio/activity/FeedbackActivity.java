/*
 * Collects an optional name and a required message and sends them through the API's feedback
 * action. While sending, the button is hidden behind a progress view. The asynchronous result is
 * handled on the UI thread: success closes the screen, and failure restores the button. With no
 * network or an empty message, a snackbar is shown instead and nothing is sent.
 */
package com.privera.khmereradio.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.model.ApiResponse;
import com.privera.khmereradio.utility.AppUtils;

import app.net.JsonRequest;

public class FeedbackActivity extends ToolbarActivity implements View.OnClickListener {

    private EditText nameInput, messageInput;
    private View sendButton, progressView;

    private void initViews() {
        setContentView(R.layout.activity_feedback);

        nameInput = (EditText) findViewById(R.id.etxt_name);
        messageInput = (EditText) findViewById(R.id.etxt_feedback);
        sendButton = findViewById(R.id.btn_send);
        sendButton.setOnClickListener(this);
        progressView = findViewById(R.id.pgr_sending);
    }

    /**
     * Every path that doesn't send ends at the single snackbar below, either for no network or for
     * a message that is empty after trimming. A request that starts returns early, so no snackbar
     * appears.
     */
    private void sendFeedback() {
        int messageRes;
        if (!this.isNetworkAvailable()) {
            messageRes = R.string.msg_no_internet;
        } else {
            String name = nameInput.getText().toString().trim();
            String msg = messageInput.getText().toString().trim();
            if (msg.length() > 0) {
                // Hiding the button keeps a second send from starting while this request is in
                // flight.
                showSending();
                String country = getEradioApp().getCountry().code3;
                // Name, country code and message are joined with " -- " into one string, which is
                // URL-encoded as a single query value. An empty name leaves an empty field between
                // two separators.
                String feedback = "VYU -- " + country + " -- " + name + " -- " + msg;
                String url = getEradioApp().getApiBaseUrl() + "&action=feedback&feedback=" + AppUtils.urlEncode(feedback);
                new JsonRequest<>(url, ApiResponse.class, new JsonRequest.JsonCallback<ApiResponse>() {
                    @Override
                    public void onResult(boolean successful, final ApiResponse response) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // Success closes the screen; failure leaves it open with a toast and
                                // the send button back, so the user can retry.
                                if (successful) {
                                    showToastRes(R.string.msg_feedback_sent);
                                    finish();
                                } else {
                                    showToastRes(R.string.msg_feedback_sent_fail);
                                    sendButton.setVisibility(View.VISIBLE);
                                    progressView.setVisibility(View.GONE);
                                }
                            }
                        });

                    }
                }).load();
                return;
            }
            messageRes = R.string.msg_invalid_feedback;
        }
        showSnackbarRes(messageRes);
    }

    private void showSending() {
        sendButton.setVisibility(View.GONE);
        progressView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initViews();
        initToolbar();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btn_send) {
            sendFeedback();
        }
    }
}
