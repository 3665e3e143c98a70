// Stand-in for ExoPlayer r2.5's DefaultBandwidthMeter (not served at this API by Maven Central);
// plays nothing aloud. It measures nothing.
package com.google.android.exoplayer2.upstream;

public final class DefaultBandwidthMeter implements BandwidthMeter {
}
