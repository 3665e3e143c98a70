// Stand-in for ExoPlayer r2.5's DefaultTrackSelector (not served at this API by Maven Central);
// plays nothing aloud.
package com.google.android.exoplayer2.trackselection;

public final class DefaultTrackSelector extends TrackSelector {

    /** The factory is not used: there is one audio track and nothing to select. */
    public DefaultTrackSelector(TrackSelection.Factory adaptiveTrackSelectionFactory) {}
}
