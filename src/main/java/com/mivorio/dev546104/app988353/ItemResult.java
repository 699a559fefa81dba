/*
 * Immutable holder of one statistics reply; every field is final and set only by the constructor.
 */
package com.mivorio.dev546104.app988353;

/**
 * A live stream's SHOUTcast statistics: the song playing, whether the stream is up, its
 * listener counts and its bitrate in kbit/s. empty() is the one shared result of a failed
 * fetch, and the screens tell it apart by identity.
 */
final class ItemResult {

    /**
     * Built once, so empty() always returns this same instance and an identity check against it is
     * reliable; every count is 0 and the title is empty.
     */
    private static final ItemResult EMPTY = new ItemResult(0, 0, 0, 0, 0, 0, "");

    final int currentListeners;
    /**
     * 1 while the source is connected to the server, 0 while it is not.
     */
    final int streamStatus;
    final int peakListeners;
    final int maxListeners;
    final int uniqueListeners;
    final int bitrate;
    private final String songTitle;

    ItemResult(int currentListeners, int streamStatus, int peakListeners, int maxListeners,
            int uniqueListeners, int bitrate, String songTitle) {
        this.currentListeners = currentListeners;
        this.streamStatus = streamStatus;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.uniqueListeners = uniqueListeners;
        this.bitrate = bitrate;
        this.songTitle = songTitle;
    }

    static ItemResult empty() {
        return EMPTY;
    }

    /**
     * Never null; empty when the server names no song.
     */
    String getSongTitle() {
        return songTitle;
    }
}
