// Stand-in for ExoPlayer r2.5's TrackSelection (not served at this API by Maven Central); plays
// nothing aloud. Only the types are kept: there is a single audio track and nothing to select.
package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {

    interface Factory {
    }
}
