// Stand-in for ExoPlayer r2.5's ExoPlayer interface (not served at this API by Maven Central);
// plays nothing aloud. Only the playback state constants are kept.
package com.google.android.exoplayer2;

public interface ExoPlayer extends Player {

    /** No media is prepared, or loading it failed, or the player was stopped. */
    int STATE_IDLE = 1;
    /** The media is being read. */
    int STATE_BUFFERING = 2;
    /** All media was read and the duration is known; the position runs while playWhenReady. */
    int STATE_READY = 3;
    /** The position reached the duration. */
    int STATE_ENDED = 4;
}
