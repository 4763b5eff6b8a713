/*
 * Fetches a URL on a new background thread, reads the whole body as UTF-8 text, optionally
 * unscrambles it, and parses it with Gson into the class given at construction. Each load ends in
 * exactly one JsonCallback call: onResult(true, object) after parsing, or onResult(false, null) if
 * opening, reading, decoding or parsing throws. The callback runs on that background thread.
 */
package app.net;

import android.util.Base64;

import com.privera.khmereradio.utility.AppUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;

public class JsonRequest<T> {
    private final String url;
    private final JsonCallback<T> callback;
    private final Class<T> type;

    public JsonRequest(String url, Class<T> type, JsonCallback<T> callback) {
        this.url = url;
        this.type = type;
        this.callback = callback;
    }

    /**
     * Same as loadAsync(false), so the body is parsed as plain JSON.
     */
    public void load() {
        loadAsync(false);
    }

    public void loadAsync(final boolean decode) {
        new Thread() {
            @Override
            public void run() {
                loadData(decode);
            }
        }.start();
    }


    /**
     * Reads one char at a time until read returns -1, so an empty body yields an empty string.
     */
    private String readStream(Reader reader) throws IOException {
        StringBuilder sb = new StringBuilder();
        int c;
        while ((c = reader.read()) != -1) {
            sb.append((char) c);
        }
        return sb.toString();
    }


    private void loadData(boolean decode) {
        AppUtils.logMessage("Start load.");
        AppUtils.logMessage("URL: " + url);
        InputStream inputStream = null;
        try {
            inputStream = new URL(url).openStream();
            BufferedReader streamReader = new BufferedReader(new InputStreamReader(inputStream, AppUtils.getUtf8()));
            String response = readStream(streamReader);
            AppUtils.logMessage("Response: " + response);

            // Encoded payload: everything before the last 111 characters is stored reversed, then Base64 over the whole.
            if (decode && response.length() >= 111) {
                // Example: a 150-character response gives start 39, so characters 0 to 38 are
                // reversed and 39 to 149 are kept as they are before both are joined and
                // Base64-decoded. A response shorter than 111 characters skips this step and goes
                // to Gson unchanged.
                int start = response.length() - 111;
                String part_1 = response.substring(0, start);
                String part_2 = response.substring(start);
                String reverse = new StringBuffer(part_1).reverse().toString();
                byte[] data = Base64.decode(reverse + part_2, Base64.DEFAULT);
                response = new String(data, AppUtils.getUtf8());
            }
            T object = AppUtils.gson.fromJson(response, type);
            AppUtils.logMessage("Load success.");
            callback.onResult(true, object);

        } catch (Exception e) {
            AppUtils.logMessage("Load error: " + e);
            callback.onResult(false, null);

        } finally {
            // inputStream stays null when the URL cannot be opened, so close is only attempted on
            // a stream that was actually obtained.
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public interface JsonCallback<T> {
        void onResult(boolean success, T result);
    }
}
