package com.privera.khmereradio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;

import com.jsmedia.android.eradio.privera.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;

/**
 * The start command (README): the API stand-in, then the app from the manifest's launcher as the
 * system starts it; prints what the first screen holds and saves a screenshot.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    /**
     * The class loaded from the intent's component name is cast without a compile-time check,
     * hence the suppression.
     */
    @SuppressWarnings("unchecked")
    @Test
    public void startsFromTheLauncherAndShowsTheCountries() throws Exception {
        TestSupport.server();
        android.content.Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity activity = null;
        // Each activity the app starts is handed on, as the system would.
        while (intent != null) {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            activity = Robolectric.buildActivity(type, intent).setup().get();
            // This is null once an activity starts nothing more, which ends the loop with the last
            // activity built as the screen under test.
            intent = shadowOf(activity).getNextStartedActivity();
        }
        RecyclerView list = activity.findViewById(R.id.rcl_common);
        // The data arrives on request threads, so the main looper is pumped until the adapter
        // holds more than one item.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getAdapter().getItemCount() > 1);
        View screen = activity.getWindow().getDecorView();

        System.out.println("Screen: " + activity.getClass().getSimpleName() + ", title: "
                + ((AppCompatActivity) activity).getSupportActionBar().getTitle());
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row without a title view is printed as the footer.
            System.out.println("  row " + i + ": " + ((TextView) list.getChildAt(i).findViewById(R.id.txt_title) != null
                    ? ((TextView) list.getChildAt(i).findViewById(R.id.txt_title)).getText() : "(footer)"));
        }
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The path is relative to the working directory, so the target directory must already
        // exist there or the stream fails to open.
        try (FileOutputStream out = new FileOutputStream("target/start-screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Counts laid-out child views, not adapter items.
        assertEquals(3, list.getChildCount());
    }
}
