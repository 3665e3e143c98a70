// Stand-in for ExoPlayer r2.5's BandwidthMeter (not served at this API by Maven Central); plays
// nothing aloud. Only the type is kept.
package com.google.android.exoplayer2.upstream;

public interface BandwidthMeter {
}
