/*
 * Bottom sheet that shows a station's name and a QR code encoding a link built from the station
 * id. The caller sets the station with setRadio before showing it. onSaveInstanceState stores both
 * values, so a recreated sheet, which starts with id 0, restores them in onViewCreated before
 * drawing. The code is encoded with ZXing into a new bitmap each time the view is created.
 */
package app.qr;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.jsmedia.android.eradio.privera.R;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;

import java.util.HashMap;

public final class RadioQrFragment extends BottomSheetDialogFragment {
    private HashMap viewCache;

    private final String radioIdKey = "__radio_id";
    private final String radioNameKey = "__radio_name";

    private int radioId;
    private String radioName = "";

    /**
     * Requests 320x320. ZXing makes the matrix at least that size, so width and height are read
     * back from the result. Each set module becomes a black pixel and every other one white,
     * stored row by row: pixel (x, y) sits at y * width + x, so (5, 2) lands at 645 when width is
     * 320.
     */
    private final Bitmap createQrBitmap() throws WriterException {
        String link = String.format("http://radio.example/codes/%d.html", radioId);
        BitMatrix result = new MultiFormatWriter().encode(link, BarcodeFormat.QR_CODE, 320, 320);
        int width = result.getWidth();
        int height = result.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = result.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap qr = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        qr.setPixels(pixels, 0, width, 0, 0, width, height);
        return qr;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_radio_qr, container, false);
    }

    public final void setRadio(int radioId, String radioName) {
        this.radioId = radioId;
        this.radioName = radioName;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Id 0 marks a sheet that was never given a station, as after recreation; with no saved
        // state the method returns before the title and image are set.
        if (this.radioId == 0) {
            Integer savedId;
            if (savedInstanceState != null) {
                savedId = savedInstanceState.getInt(radioIdKey);
            } else {
                savedId = null;
            }
            if (savedId == null) {
                return;
            }
            this.radioId = savedId;

            if (savedInstanceState.getString(radioNameKey) != null) {
                String savedName = savedInstanceState.getString(radioNameKey);
                if (savedName == null) {
                    throw new NullPointerException();
                }
                this.radioName = savedName;
            }
        }

        TextView txtTitle = view.findViewById(R.id.txt_title);
        txtTitle.setText(radioName);

        ImageView qrView = view.findViewById(R.id.img_qr);
        try {
            qrView.setImageBitmap(this.createQrBitmap());
        } catch (WriterException e) {
            // If encoding fails the title still shows, and the image view keeps whatever the
            // layout gave it.
            e.printStackTrace();
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        clearViewCache();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        outState.putInt(radioIdKey, this.radioId);
        outState.putString(radioNameKey, this.radioName);
        super.onSaveInstanceState(outState);
    }

    public void clearViewCache() {
        if (this.viewCache != null) {
            this.viewCache.clear();
        }
    }

}
