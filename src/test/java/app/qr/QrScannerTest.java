/*
 * Drives the QR scanner screen end to end on Robolectric. A station's own QR bitmap is taken from
 * its code dialog, painted into a fake NV21 camera frame and fed to the scanner activity, whose
 * result is then relayed back to the main screen's fragment. A second test skips the camera and
 * hands scan texts straight to the fragment's result handler, to check which links match stations
 * and which are shown as plain codes. Every step idles the shared main looper so that posted UI
 * work has run before anything is asserted.
 */
package app.qr;

import static com.privera.khmereradio.TestSupport.openMainScreen;
import static com.privera.khmereradio.TestSupport.snackbar;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.facebook.drawee.view.SimpleDraweeView;
import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.activity.MainActivity;
import com.privera.khmereradio.activity.PlayerActivity;
import com.privera.khmereradio.activity.QrScannerActivity;
import com.privera.khmereradio.app.EradioApp;
import com.privera.khmereradio.qr.camera.CameraEntry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class QrScannerTest {

    /**
     * Runs the tasks queued on the main looper, so fragment transactions, permission callbacks and
     * posted view updates are done before the next assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Picks the scanner item from the main toolbar menu and returns whatever fragment then sits in
     * the shared container. Calling it again rebuilds the screen, which the first test uses to
     * check that the last station survives.
     */
    private static QrScannerFragment openScannerScreen(MainActivity main) {
        ((Toolbar) main.findViewById(R.id.tlb_main)).getMenu().performIdentifierAction(R.id.mnu_qr_scanner, 0);
        idle();
        return (QrScannerFragment) main.getSupportFragmentManager().findFragmentById(R.id.lyt_fragment_container);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** A 640x480 NV21 preview frame with the bitmap's luminance in the middle of its Y plane. */
    private static byte[] frame(Bitmap qr) {
        // NV21 holds a full-size Y plane followed by interleaved chroma at a quarter size each, so
        // a 640x480 frame needs 460800 bytes.
        byte[] nv21 = new byte[640 * 480 * 3 / 2];
        // Filling with 255 gives a white background, so only the bitmap's dark pixels stand out in
        // the luminance.
        Arrays.fill(nv21, (byte) 255);
        for (int y = 0; y < qr.getHeight(); y++) {
            for (int x = 0; x < qr.getWidth(); x++) {
                int c = qr.getPixel(x, y);
                // Luma uses the 299/587/114 weights in thousandths. The pixel at (0,0) lands at 80
                // * 640 + 160 = 51360, so a bitmap wider than 480 would spill into the next row
                // and one taller than 400 would leave the Y plane.
                nv21[(y + 80) * 640 + x + 160] = (byte) ((Color.red(c) * 299 + Color.green(c) * 587 + Color.blue(c) * 114) / 1000);
            }
        }
        return nv21;
    }

    /** Answers the last permission request as the system does once the user picks. */
    private static void answerPermission(MainActivity main, int result) {
        // The code and permission names of the last request are echoed back, so the result reaches
        // the caller that asked.
        ShadowActivity.PermissionsRequest ask = shadowOf(main).getLastRequestedPermission();
        // A result of 0 is a grant, so the shadow app must also hold the permission or later
        // checks would still fail. Any other value is a denial and leaves the permission
        // ungranted.
        if (result == 0) {
            shadowOf(main.getApplication()).grantPermissions(ask.requestedPermissions);
        }
        shadowOf(main).internalCallDispatchActivityResult("@android:requestPermissions:", ask.requestCode, Activity.RESULT_OK,
                new Intent().putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", ask.requestedPermissions)
                        .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{result}));
        idle();
    }

    @Test
    public void scannedStationCodeIsShownAndPlaysOnTap() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        RadiosFragment radios = (RadiosFragment) main.getSupportFragmentManager().findFragmentById(R.id.lyt_fragment_container);
        // The QR dialog for the row at position 1 is opened only to take its bitmap, which gives a
        // code the app itself produced.
        radios.onShowQrCodeClick(1);
        idle();
        RadioQrFragment shown = (RadioQrFragment) main.getSupportFragmentManager().findFragmentByTag("qr");
        Bitmap code = ((BitmapDrawable) ((ImageView) shown.requireView().findViewById(R.id.img_qr)).getDrawable()).getBitmap();
        // Dismissed before the scanner screen is opened.
        shown.dismiss();

        View view = openScannerScreen(main).requireView();
        // The first attempt is denied, which must end in the camera-permission snackbar.
        view.findViewById(R.id.txt_click_to_scan).performClick();
        answerPermission(main, -1);
        assertEquals(main.getString(R.string.msg_please_allow_camera_permission), snackbar(main));
        // Cleared so that the started activity read below is the one launched after the grant.
        shadowOf(main).clearNextStartedActivities();
        // Tapping the image area also starts a scan, and this time the permission is granted.
        view.findViewById(R.id.img_qr).performClick();
        answerPermission(main, 0);
        Intent scan = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(QrScannerActivity.class.getName(), scan.getComponent().getClassName());

        // A back-facing camera is registered at index 0 so the scanner has a camera to open.
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        ShadowCamera.addCameraInfo(0, back);
        ActivityController<QrScannerActivity> scanning = Robolectric.buildActivity(QrScannerActivity.class, scan).setup();
        QrScannerActivity scanner = scanning.get();
        // The test surface fires no callbacks, so the scanner is told by hand that its surface
        // exists; after that its camera manager holds an opened camera.
        scanner.surfaceCreated(((SurfaceView) scanner.findViewById(R.id.srf_camera)).getHolder());
        // The camera sits in the manager's private entry field, which is read by reflection to
        // reach its shadow.
        CameraEntry entry = ReflectionHelpers.getField(scanner.getCameraManager(), "entry");
        ShadowCamera camera = shadowOf(entry.getCamera());
        // A single preview frame carrying the code must be enough for the scanner to decode it and
        // finish itself.
        camera.invokePreviewCallback(frame(code));
        idle();
        assertTrue(scanner.isFinishing());
        // Pausing the finished scanner must release the camera.
        scanning.pause();
        assertTrue(camera.isReleased());
        // The scanner's result code and intent are delivered to the main activity under the launch
        // intent, as on a normal return.
        shadowOf(main).receiveResult(scan, shadowOf(scanner).getResultCode(), shadowOf(scanner).getResultIntent());
        idle();

        assertEquals("Battambang Radio", text(view, R.id.txt_station));
        assertTrue(view.findViewById(R.id.lyt_radio_qr).isShown());
        assertTrue(((SimpleDraweeView) view.findViewById(R.id.img_station)).hasController());
        view.findViewById(R.id.img_station).performClick();
        Intent play = shadowOf(main).getNextStartedActivity();
        assertEquals(PlayerActivity.class.getName(), play.getComponent().getClassName());
        // The player is started with the _vuaction byte extra set to 1, and the tapped station
        // becomes current with id 2.
        assertEquals(1, play.getByteExtra("_vuaction", (byte) 0));
        assertEquals(2, EradioApp.getInstance().getCurrentStation().stationId);

        // the view rebuilt shows the last station again
        assertEquals("Battambang Radio", text(openScannerScreen(main).requireView(), R.id.txt_station));
    }

    /**
     * Feeds a scan result straight to the fragment under request code 11, the code it answers to,
     * and returns its view so the outcome can be read.
     */
    private static View scanned(QrScannerFragment fragment, String code) {
        fragment.onActivityResult(11, Activity.RESULT_OK, new Intent().putExtra(QrScannerActivity.QR_CODE_EXTRA, code));
        idle();
        return fragment.requireView();
    }

    @Test
    public void linkRulesMatchStationsAndShowOtherCodes() throws Exception {
        MainActivity main = openMainScreen("KHM").get();
        QrScannerFragment fragment = openScannerScreen(main);

        // An app link with a station id shows that station and hides the other-code panel.
        View view = scanned(fragment, "radioapp://geo/3");
        assertEquals("Khmer Talk Podcast", text(view, R.id.txt_station));
        assertFalse(view.findViewById(R.id.lyt_other_qr).isShown());

        // A code link whose number matches no station shows the not-found title together with the
        // bare number.
        scanned(fragment, "http://radio.example/codes/9.html");
        assertEquals(main.getString(R.string.msg_radio_not_found_by_qr), text(view, R.id.txt_other_title));
        assertEquals("9", text(view, R.id.txt_qr_code));
        assertFalse(view.findViewById(R.id.lyt_radio_qr).isShown());

        // A non-numeric id gets the id-not-found title and a sad face in place of a number.
        scanned(fragment, "http://radio.example/codes/x.html");
        assertEquals(main.getString(R.string.msg_radio_id_not_found), text(view, R.id.txt_other_title));
        assertEquals(":(", text(view, R.id.txt_qr_code));

        // not at the start, or another scheme: not an app link
        for (String other : new String[]{"https://radio.example/codes/1.html", "see radioapp://geo/1"}) {
            scanned(fragment, other);
            assertEquals(main.getString(R.string.msg_other_qrcode), text(view, R.id.txt_other_title));
            assertEquals(other, text(view, R.id.txt_qr_code));
        }
        // Tapping the shown code copies its full text, here the last value of the loop, and shows
        // a toast.
        view.findViewById(R.id.txt_qr_code).performClick();
        ClipboardManager clipboard = (ClipboardManager) main.getSystemService(ClipboardManager.class);
        assertEquals("see radioapp://geo/1", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals(main.getString(R.string.msg_qr_copied_to_clipboard), ShadowToast.getTextOfLatestToast());

        // a cancelled scan changes nothing
        fragment.onActivityResult(11, Activity.RESULT_CANCELED, null);
        assertEquals("see radioapp://geo/1", text(view, R.id.txt_qr_code));

        // With no station list loaded, a valid link only brings up the load-first snackbar and
        // leaves the previous code on screen.
        EradioApp.getInstance().setStations(null);
        scanned(fragment, "http://radio.example/codes/1.html");
        assertEquals(main.getString(R.string.msg_please_load_radio_first), snackbar(main));
        assertEquals("see radioapp://geo/1", text(view, R.id.txt_qr_code));
    }
}
