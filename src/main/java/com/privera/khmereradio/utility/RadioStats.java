/*
 * Tallies playback successes and failures in memory for each radio and sub-radio pair, and renders
 * the tallies as query parameters. record adds data, hasEntries reports whether any exists, and
 * buildQueryString serializes it in insertion order.
 */
package com.privera.khmereradio.utility;

import java.util.ArrayList;
import java.util.List;

public class RadioStats {

    private List<StatsEntry> entries = new ArrayList<>();

    private class StatsEntry {
        private int radioId;
        private int subRadioId;
        private int successCount;
        private int failCount;

        private StatsEntry(int radioId, int subRadioId, int successCount, int failCount) {
            this.radioId = radioId;
            this.subRadioId = subRadioId;
            this.successCount = successCount;
            this.failCount = failCount;
        }
    }


    /**
     * The four lists share entry order, and each value is followed by a comma. Entries (5,0,2,1)
     * and (6,1,0,3) give "&radioIds=5,6,&subRadioIds=0,1,&successCounts=2,0,&failCounts=1,3,";
     * with no entries each parameter is empty.
     */
    public String buildQueryString() {
        String radioIds = "";
        String subRadioIds = "";
        String successCounts = "";
        String failCounts = "";
        for (StatsEntry entry : entries) {
            radioIds += entry.radioId + ",";
            subRadioIds += entry.subRadioId + ",";
            successCounts += entry.successCount + ",";
            failCounts += entry.failCount + ",";
        }
        return "&radioIds=" + radioIds +
                "&subRadioIds=" + subRadioIds +
                "&successCounts=" + successCounts +
                "&failCounts=" + failCounts;
    }

    /**
     * Finds an existing entry for the id pair with a linear scan. Only if none matches is a new
     * entry added, starting at 1 success and 0 failures or the reverse.
     */
    public void record(int radioId, int subRadioId, boolean success) {
        boolean added = false;
        for (StatsEntry entry : entries) {
            if (entry.radioId == radioId && entry.subRadioId == subRadioId) {
                if (success) {
                    entry.successCount++;
                } else {
                    entry.failCount++;
                }
                added = true;
                break;
            }
        }
        if (!added) {
            StatsEntry newEntry = new StatsEntry(radioId, subRadioId, success ? 1 : 0, !success ? 1 : 0);
            entries.add(newEntry);
        }
    }

    public boolean hasEntries() {
        return entries.size() > 0;
    }

}
