// Stand-in for ExoPlayer r2.5's Timeline (not served at this API by Maven Central); plays nothing
// aloud. Only the type is kept; SimpleExoPlayer passes one to onTimelineChanged once the duration
// is known.
package com.google.android.exoplayer2;

public final class Timeline {
}
