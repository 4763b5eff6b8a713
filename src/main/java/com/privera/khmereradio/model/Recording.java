/*
 * Represents a recorded file in the record directory, identified by a timestamp that RecordCache
 * parses from its file name. toNowPlaying turns it into a RECORD item with the recorded-sound
 * title and the microphone icon. toString shows the formatted timestamp.
 */
package com.privera.khmereradio.model;

import android.content.Context;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.utility.AppDirectories;
import com.privera.khmereradio.utility.AppUtils;
import com.privera.khmereradio.utility.RecordCache;

import java.io.File;

public class Recording {

    /**
     * Used as the station and service id of a recording, since a recording has neither.
     */
    public static int unsetValue = -1;
    private String fileName;
    private long timestamp;

    public Recording(String fileName) {
        this.fileName = fileName;
        timestamp = RecordCache.getInstance().parseRecordId(fileName);
    }

    private String getFormattedDate() {
        // The timestamp is in seconds and is multiplied by 1000 before formatting.
        String dateFormat = "d-MMM (hh:mm a)";
        return AppUtils.formatDate(timestamp * 1000, dateFormat);
    }

    public long getTimestamp() {
        return timestamp;
    }

    public NowPlaying toNowPlaying(Context context) {
        File recordDir = AppDirectories.getInstance().getRecordDir(context);
        String fullPath = recordDir + File.separator + fileName;
        String iconName = "ic_mic.png";
        String title = context.getString(R.string.recorded_sound);
        // customPlayer is false and the type is RECORD, so EradioApp.startPlayback picks
        // NativePlayer and passes offline as true.
        return new NowPlaying(unsetValue,
                unsetValue,
                title,
                iconName,
                fullPath,
                false,
                timestamp,
                NowPlayingType.RECORD);
    }

    @Override
    public String toString() {
        return getFormattedDate();
    }
}
