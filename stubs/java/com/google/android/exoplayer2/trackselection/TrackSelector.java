// Stand-in for ExoPlayer r2.5's TrackSelector (not served at this API by Maven Central); plays
// nothing aloud. Only the type is kept.
package com.google.android.exoplayer2.trackselection;

public abstract class TrackSelector {
}
