/*
 * Keeps the app's private storage under a "data" folder inside the app files directory. It creates
 * that folder and its download and record subfolders on demand, and offers package-level helpers
 * that write and read whole files. A single lazily created instance is shared by the cache
 * classes, which ask it for directories and file contents.
 */
package com.privera.khmereradio.utility;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

public class AppDirectories {

    private static AppDirectories instance;

    private AppDirectories() {

    }

    public static AppDirectories getInstance() {
        if (instance == null) {
            instance = new AppDirectories();
        }
        return instance;
    }

    /**
     * Relies on getAppDataDir having created the parent first, because mkdir makes only one level.
     * The mkdir result is logged, not checked, so the returned File may not exist.
     */
    private File getSubdirectory(Context context, String subdir) {
        File appDataDir = getAppDataDir(context);
        File subDataDir = new File(appDataDir, subdir);
        if (!subDataDir.exists()) {
            boolean mkDir = subDataDir.mkdir();
            AppUtils.logMessage(subdir + " directory: " + mkDir);
        }
        return subDataDir;
    }


    private File getAppDataDir(Context context) {
        File appRoot = new File(context.getFilesDir(), "data");

        if (!appRoot.exists()) {
            boolean created = appRoot.mkdirs();

            AppUtils.logMessage("Create app directory: " + appRoot.toString() + ": " + created);
        }
        return appRoot;
    }

    /**
     * Get download directory of application.
     *
     * @param context Context
     * @return Download directory.
     */
    public File getDownloadDir(Context context) {
        return getSubdirectory(context, "download");
    }

    /**
     * Returns false on any failure.
     */
    private boolean writeBytes(File cacheFile, byte[] data) {
        boolean success = false;
        // Opening without append mode truncates an existing file, so each write replaces the whole
        // content.
        try (FileOutputStream fos = new FileOutputStream(cacheFile)) {
            fos.write(data);
            success = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return success;
    }

    boolean writeString(File cacheFile, String content) {
        byte[] data = content.getBytes(AppUtils.getUtf8());
        return writeBytes(cacheFile, data);
    }

    /**
     * Returns null both when the file is missing and when reading fails, so callers treat null as
     * "no data".
     */
    byte[] readBytes(File cacheFile) {
        byte[] data = null;
        AppUtils.logMessage("Cache file: " + cacheFile);
        if (cacheFile.exists()) {
            try (FileInputStream inputStream = new FileInputStream(cacheFile)) {
                // The file length is cast to int and used as the buffer size; the byte count from
                // the single read is only logged.
                int length = (int) cacheFile.length();
                AppUtils.logMessage("Length: " + length);
                data = new byte[length];

                int count = inputStream.read(data);
                AppUtils.logMessage("Byte count: " + count);

            } catch (Exception e) {
                e.printStackTrace();
                data = null;
            }
        } else {
            AppUtils.logMessage("File not exist");
        }
        return data;
    }

    /**
     * Directory for applications records.
     *
     * @param context Context
     * @return Record directory.
     */
    public File getRecordDir(Context context) {
        return getSubdirectory(context, "record");
    }
}
