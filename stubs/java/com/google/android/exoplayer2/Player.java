// Stand-in for ExoPlayer r2.5's Player interface (not served at this API by Maven Central); plays
// nothing aloud. Only the listener interface is kept.
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player {

    /** Player events. SimpleExoPlayer calls these on the main looper. */
    interface EventListener {

        void onTimelineChanged(Timeline timeline, Object manifest);

        void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections);

        void onLoadingChanged(boolean isLoading);

        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onRepeatModeChanged(int repeatMode);

        void onPlayerError(ExoPlaybackException error);

        void onPositionDiscontinuity();

        void onPlaybackParametersChanged(PlaybackParameters playbackParameters);
    }
}
