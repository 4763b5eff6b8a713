/*
 * Represents a podcast saved in the download directory, rebuilt from its file name. StationCache
 * parses the id, display name and publish timestamp out of that name. toNowPlaying turns it into a
 * DOWNLOADED_PODCAST item that points at the local file. The empty constructor leaves these fields
 * unset, for code that fills them through the setters.
 */
package com.privera.khmereradio.model;

import android.content.Context;

import com.jsmedia.android.eradio.privera.R;
import com.privera.khmereradio.utility.AppDirectories;
import com.privera.khmereradio.utility.StationCache;

import java.io.File;

public class DownloadedPodcast extends Podcast {

    private int downloadId;
    private String fileName;
    private String displayName;

    public DownloadedPodcast() {}

    /**
     * pubDate is the field inherited from Podcast, so getFormattedDate and toString use the
     * timestamp parsed here.
     */
    public DownloadedPodcast(String fileName) {
        this.fileName = fileName;
        downloadId = StationCache.getInstance().parseId(fileName);
        displayName = StationCache.getInstance().parseDisplayName(fileName);
        pubDate = StationCache.getInstance().parseTimestamp(fileName);
    }

    /**
     * The service id is 0 and customPlayer is false, so EradioApp.startPlayback picks
     * NativePlayer. Because DOWNLOADED_PODCAST counts as offline, it also passes offline as true.
     */
    public NowPlaying toNowPlaying(Context context) {
        File downloadDir = AppDirectories.getInstance().getDownloadDir(context);
        String fullPath = downloadDir + File.separator + fileName;
        String iconName = "ic_download.png";
        String title = context.getString(R.string.downloaded_sound);
        return new NowPlaying(
                downloadId,
                0,
                title,
                iconName,
                fullPath,
                false,
                pubDate,
                NowPlayingType.DOWNLOADED_PODCAST);
    }

    public void setDownloadId(int id) {
        this.downloadId = id;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDownloadId() {
        return downloadId;
    }

    /**
     * Returns the upper-cased name, two spaces, then the date. displayName must already be set,
     * which the empty constructor does not do.
     */
    @Override
    public String toString() {
        return displayName.toUpperCase() + "  " + getFormattedDate();
    }
}
