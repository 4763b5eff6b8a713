/*
 * Manages downloaded files in the download directory, named "<id>_<lowercased display
 * name>_<timestamp>.era". It builds paths from those three parts, parses each part back from a
 * file name, deletes a podcast's file and lists downloads newest first. While listing, it deletes
 * all but the 12 newest. The single lazily created instance holds no state.
 */
package com.privera.khmereradio.utility;

import android.content.Context;

import com.privera.khmereradio.model.DownloadedPodcast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

public class StationCache {


    private static StationCache instance;

    private StationCache() {

    }

    public static StationCache getInstance() {
        if (instance == null) {
            instance = new StationCache();
        }
        return instance;
    }


    /**
     * For id 7, name "News" and timestamp 1700 this gives "7_news_1700.era". The name is
     * lowercased with the default locale. A name containing an underscore yields more than three
     * tokens, which the parse methods reject.
     */
    private String buildFileName(int id, String displayName, long curTimestamp) {
        return id + "_" + displayName.toLowerCase(Locale.getDefault()) + "_" + curTimestamp + ".era";
    }

    private File[] listSortedFiles(Context context) {
        File appDir = AppDirectories.getInstance().getDownloadDir(context);
        File[] files = appDir.listFiles();
        if (files == null) {
            return new File[0];
        }
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File o1, File o2) {
                return Long.compare(o2.lastModified(), o1.lastModified());
            }
        });
        return files;
    }

    /**
     * Returns 0 when the name does not split into exactly three tokens or the third is not
     * numeric; "7_news_1700.era" gives 1700.
     */
    public long parseTimestamp(String fileName) {
        String[] tokens = fileName.split("_");
        if (tokens.length != 3) {
            // Not THE file
            return 0;
        }
        String timestamp = tokens[2].replace(".era", "");
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return 0;
        }
    }

    public String getFilePath(Context context, int id, String displayName, long timestamp) {
        File dir = AppDirectories.getInstance().getDownloadDir(context);
        String fileName = buildFileName(id, displayName, timestamp);
        return dir + File.separator + fileName;
    }

    public void removeFile(Context context, DownloadedPodcast podcast) {
        // The path is rebuilt from the podcast's download id, display name and pubDate, so the
        // file is found only if it was saved under those same values.
        String filePath = getFilePath(context, podcast.getDownloadId(), podcast.getDisplayName(), podcast.pubDate);
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleted = file.delete();
            AppUtils.logMessage("Remove downloaded file: " + deleted);
        }
    }

    public DownloadedPodcast[] listDownloads(Context context) {
        List<DownloadedPodcast> list = new ArrayList<>();
        File[] files = listSortedFiles(context);
        for (File file : files) {
            if (file.getName().endsWith(".era")) {
                // Files arrive newest first, so any .era file after the first 12 is deleted
                // instead of listed.
                if (list.size() >= 12) {
                    boolean deleted = file.delete();
                    AppUtils.logMessage("Remove downloaded file: " + deleted);
                } else {
                    DownloadedPodcast podcast = new DownloadedPodcast(file.getName());
                    list.add(podcast);
                }
            }
        }
        return list.toArray(new DownloadedPodcast[0]);
    }

    public String parseDisplayName(String fileName) {
        String[] tokens = fileName.split("_");
        if (tokens.length != 3) {
            // Not THE file
            return "";
        }
        return tokens[1];
    }

    /**
     * Unlike parseTimestamp, this method does not catch a non-numeric first token, so
     * Integer.parseInt throws NumberFormatException to the caller.
     */
    public int parseId(String fileName) {
        String[] tokens = fileName.split("_");
        if (tokens.length != 3) {
            // Not THE file
            return 0;
        }
        return Integer.parseInt(tokens[0]);
    }
}
