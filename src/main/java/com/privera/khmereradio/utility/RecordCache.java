/*
 * Manages recording files named "rec_<timestamp>.era" in the record directory. It builds their
 * paths from a timestamp, parses the timestamp back from a name, deletes a recording's file and
 * lists recordings newest first. Listing also prunes, keeping at most 12 recordings and deleting
 * older files. The single lazily created instance holds no state.
 */
package com.privera.khmereradio.utility;

import android.content.Context;

import com.privera.khmereradio.model.Recording;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class RecordCache {

    private static RecordCache instance;

    private RecordCache() {

    }

    public static RecordCache getInstance() {
        if (instance == null) {
            instance = new RecordCache();
        }
        return instance;
    }

    private String buildFileName(long timestamp) {
        return "rec_" + timestamp + ".era";
    }

    /**
     * Sorts by last-modified time in descending order so the newest file comes first; a null
     * listing becomes an empty array.
     */
    private File[] listSortedFiles(Context context) {
        File appDir = AppDirectories.getInstance().getRecordDir(context);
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
     * Expects exactly one underscore: "rec_123.era" splits into "rec" and "123.era", giving 123.
     * Other shapes or a non-numeric part return -1.
     */
    public long parseRecordId(String fileName) {
        String[] tokens = fileName.split("_");
        if (tokens.length != 2) {
            // Not THE file
            return -1;
        }
        String timestamp = tokens[1].replace(".era", "");
        try {
            return Long.parseLong(timestamp);
        } catch (NumberFormatException e) {
            e.printStackTrace();
            return -1;
        }
    }

    public String getFilePath(Context context, long timestamp) {
        File dir = AppDirectories.getInstance().getRecordDir(context);
        String fileName = buildFileName(timestamp);
        return dir + File.separator + fileName;
    }

    public void deleteRecord(Context context, Recording recording) {
        // The path is rebuilt from the recording's timestamp, so the file is found only if it was
        // saved under the name buildFileName produces for that timestamp.
        String filePath = getFilePath(context, recording.getTimestamp());
        File file = new File(filePath);
        if (file.exists()) {
            boolean deleted = file.delete();
            AppUtils.logMessage("Remove recorded file: " + deleted);
        }
    }

    public Recording[] listRecords(Context context) {
        List<Recording> list = new ArrayList<>();
        File[] files = listSortedFiles(context);
        for (File file : files) {
            if (file.getName().endsWith(".era")) {
                // Because files arrive newest first, the 13th and later .era files are the oldest,
                // and they are deleted rather than listed.
                if (list.size() >= 12) {
                    boolean deleted = file.delete();
                    AppUtils.logMessage("Remove recorded file: " + deleted);
                } else {
                    Recording recording = new Recording(file.getName());
                    list.add(recording);
                }
            }
        }
        return list.toArray(new Recording[0]);
    }
}
