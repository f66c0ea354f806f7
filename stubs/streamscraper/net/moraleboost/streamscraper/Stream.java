/*
 * Stand-in for the streamscraper library, which no registry serves: only what the app calls.
 */
package net.moraleboost.streamscraper;

import java.io.Serializable;

/**
 * One stream's status, as its server reports it.
 */
public class Stream implements Serializable {

    private final int mCurrentListeners;
    private final int mBitrate;
    private final String mSongTitle;

    public Stream(int currentListeners, int bitrate, String songTitle) {
        mCurrentListeners = currentListeners;
        mBitrate = bitrate;
        mSongTitle = songTitle;
    }

    public String getSongTitle() {
        return mSongTitle;
    }

    @Override
    public String toString() {
        return "Stream[song=" + mSongTitle + ", listeners=" + mCurrentListeners + ", bitrate="
                + mBitrate + "]";
    }
}
