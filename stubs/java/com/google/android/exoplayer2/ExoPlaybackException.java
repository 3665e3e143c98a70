// Stand-in for ExoPlayer r2.5's ExoPlaybackException (not served at this API by Maven Central);
// plays nothing aloud.
package com.google.android.exoplayer2;

/** The error SimpleExoPlayer reports through onPlayerError; the cause says what failed. */
public final class ExoPlaybackException extends Exception {

    public ExoPlaybackException(Throwable cause) {
        super(cause);
    }
}
