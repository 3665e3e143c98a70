// Stand-in for ExoPlayer r2.5's TrackSelectionArray (not served at this API by Maven Central);
// plays nothing aloud. Only the type is kept; the stand-in never reports track changes.
package com.google.android.exoplayer2.trackselection;

public final class TrackSelectionArray {
}
