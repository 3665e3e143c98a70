// Stand-in for ExoPlayer r2.5's ExoPlayerFactory (not served at this API by Maven Central); plays
// nothing aloud.
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {}

    /** The context and the track selector are not used: there is one audio track and no device. */
    public static SimpleExoPlayer newSimpleInstance(Context context, TrackSelector trackSelector) {
        return new SimpleExoPlayer();
    }
}
