// Stand-in for ExoPlayer r2.5's PlaybackParameters (not served at this API by Maven Central); plays
// nothing aloud. Only the type is kept; the stand-in never reports a change.
package com.google.android.exoplayer2;

public final class PlaybackParameters {
}
