/*
 * Checks how the download and recording caches read file names and list their folders. Download
 * names parse as id, display name and timestamp separated by underscores, giving 0, empty text and
 * 0 when a name does not fit; recording names parse to a timestamp, or -1. Listing returns the
 * twelve newest finished files, newest first, and deletes the older ones, while .tmp files stay.
 */
package com.privera.khmereradio.utility;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.privera.khmereradio.model.DownloadedPodcast;
import com.privera.khmereradio.model.Recording;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DownloadAndRecordCacheTest {

    @Test
    public void fileNamesThatDoNotFitParseToTheNoValueDefaults() {
        StationCache downloads = StationCache.getInstance();
        assertEquals(5, downloads.parseId("5_btb news_1700.era"));
        assertEquals("btb news", downloads.parseDisplayName("5_btb news_1700.era"));
        assertEquals(1700, downloads.parseTimestamp("5_btb news_1700.era"));
        // Two parts, an underscore inside the name, or a non-numeric id each fail the whole parse,
        // not only the field at fault.
        for (String name : new String[]{"5_talk.era", "5_k_fm_1700.era", "rec_1700.era"}) {
            assertEquals(0, downloads.parseId(name));
            assertEquals("", downloads.parseDisplayName(name));
            assertEquals(0, downloads.parseTimestamp(name));
        }
        assertEquals(0, downloads.parseTimestamp("5_talk_today.era"));

        RecordCache records = RecordCache.getInstance();
        assertEquals(1700, records.parseRecordId("rec_1700.era"));
        for (String name : new String[]{"rec_today.era", "rec.era", "5_talk_1700.era"}) {
            assertEquals(-1, records.parseRecordId(name));
        }
    }

    /**
     * createNewFile returns false for an existing file, so each name may be used once per test.
     */
    private static File file(File dir, String name, long modified) throws Exception {
        File file = new File(dir, name);
        assertTrue(file.createNewFile());
        assertTrue(file.setLastModified(modified));
        return file;
    }

    @Test
    public void listsKeepTheTwelveNewestFilesAndDeleteOlderOnesButNotUnfinishedOnes() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File downloadDir = AppDirectories.getInstance().getDownloadDir(context);
        File recordDir = AppDirectories.getInstance().getRecordDir(context);
        // The .tmp files are the oldest of all (time 1000) yet must survive, showing unfinished
        // files are kept even when oldest.
        File unfinishedDownload = file(downloadDir, "3_talk_99.era.tmp", 1000);
        File unfinishedRecord = file(recordDir, "rec_99.era.tmp", 1000);
        for (int i = 1; i <= 14; i++) {
            // File i gets modified time 100000 * i, so higher numbers are newer; names and times
            // rise together, so the test cannot tell which of them sets the order.
            file(downloadDir, "3_talk_" + i + ".era", 100000L * i);
            file(recordDir, "rec_" + i + ".era", 100000L * i);
        }

        DownloadedPodcast[] podcasts = StationCache.getInstance().listDownloads(context);
        Recording[] recordings = RecordCache.getInstance().listRecords(context);

        assertEquals(12, podcasts.length);
        assertEquals(14, podcasts[0].pubDate);
        assertEquals(3, podcasts[11].pubDate);
        assertEquals(12, recordings.length);
        assertEquals(14, recordings[0].getTimestamp());
        assertEquals(3, recordings[11].getTimestamp());
        // Twelve kept plus the .tmp file leaves 13 in each folder, files 1 and 2 being deleted.
        assertEquals(13, downloadDir.list().length);
        assertEquals(13, recordDir.list().length);
        assertFalse(new File(downloadDir, "3_talk_2.era").exists());
        assertFalse(new File(recordDir, "rec_1.era").exists());
        assertTrue(unfinishedDownload.exists() && unfinishedRecord.exists());
    }
}
