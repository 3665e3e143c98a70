// Stand-in for ExoPlayer r2.5's AdaptiveTrackSelection (not served at this API by Maven Central);
// plays nothing aloud. Only the factory is kept.
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

public final class AdaptiveTrackSelection {

    private AdaptiveTrackSelection() {}

    public static final class Factory implements TrackSelection.Factory {

        /** The meter is not used: there is one track and nothing to adapt. */
        public Factory(BandwidthMeter bandwidthMeter) {}
    }
}
