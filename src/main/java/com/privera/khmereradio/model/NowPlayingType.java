/*
 * Kinds of playable item; NowPlaying sorts them into offline and streamable groups.
 */
package com.privera.khmereradio.model;

public enum NowPlayingType {
    LIVE,
    PODCAST,
    OLDER_PODCAST,
    DOWNLOADED_PODCAST,
    RECORD
}
