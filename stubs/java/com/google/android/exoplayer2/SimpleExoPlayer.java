// Stand-in for ExoPlayer r2.5's SimpleExoPlayer (not served at this API by Maven Central); plays
// nothing aloud, but reads the media, works out its duration from the MP3 data and runs a playback
// clock on android.os.SystemClock.elapsedRealtime().
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The player. Call it from the main thread. prepare() reads the whole media on a background
 * thread (BUFFERING), then goes READY with the duration known, or reports onPlayerError and goes
 * IDLE. Every listener call is posted to the main looper with the values of the moment it was
 * made, and none is delivered after release().
 */
public class SimpleExoPlayer implements ExoPlayer {

    /** The duration before it is known. */
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    /** How far past the ID3v2 tag the first MPEG audio frame header is looked for. */
    private static final int HEADER_SEARCH_BYTES = 64 * 1024;

    /** Bitrates in kbit/s for bitrate index 1..14, from the MPEG audio frame header. */
    private static final int[][] BITRATES_KBPS = {
        {32, 64, 96, 128, 160, 192, 224, 256, 288, 320, 352, 384, 416, 448}, // MPEG-1 Layer I
        {32, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 384},    // MPEG-1 Layer II
        {32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320},     // MPEG-1 Layer III
        {32, 48, 56, 64, 80, 96, 112, 128, 144, 160, 176, 192, 224, 256},    // MPEG-2/2.5 Layer I
        {8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160},         // MPEG-2/2.5 Layer II, III
    };

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endReached = new Runnable() {
        @Override
        public void run() {
            rebase();
            basePositionMs = durationMs;
            setState(STATE_ENDED);
        }
    };

    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private boolean released;
    /** The loader of the current source, or null when none is prepared. */
    private Loader loader;
    private long durationMs = TIME_UNSET;
    /** The position at baseTimeMs; it runs on from there while READY and playWhenReady. */
    private long basePositionMs;
    private long baseTimeMs;

    SimpleExoPlayer() {}

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    /** Replaces any previous source, goes BUFFERING and starts reading. Ignored after release(). */
    public void prepare(MediaSource mediaSource) {
        if (released) {
            return;
        }
        cancelLoading();
        durationMs = TIME_UNSET;
        basePositionMs = 0;
        baseTimeMs = SystemClock.elapsedRealtime();
        state = STATE_BUFFERING;
        notifyStateChanged();
        loader = new Loader(mediaSource);
        loader.start();
    }

    /** Pauses or resumes the clock; listeners hear of it only when the value changes. */
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        rebase();
        this.playWhenReady = playWhenReady;
        scheduleEnd();
        notifyStateChanged();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return state;
    }

    /** The duration in ms, or Long.MIN_VALUE + 1 (negative) until the source is READY. */
    public long getDuration() {
        return durationMs;
    }

    public long getCurrentPosition() {
        if (state != STATE_READY || !playWhenReady) {
            return basePositionMs;
        }
        long position = basePositionMs + SystemClock.elapsedRealtime() - baseTimeMs;
        return Math.min(position, durationMs);
    }

    /** Bytes read so far against the source's length, 0..100. */
    public int getBufferedPercentage() {
        Loader current = loader;
        if (current == null) {
            return 0;
        }
        if (current.length <= 0) {
            return state == STATE_READY || state == STATE_ENDED ? 100 : 0;
        }
        return (int) Math.min(100, current.bytesRead * 100 / current.length);
    }

    /**
     * Moves the position, kept within 0..duration, and reports onPositionDiscontinuity. Seeking
     * back from ENDED makes the player READY again.
     */
    public void seekTo(long positionMs) {
        long position = Math.max(0, positionMs);
        if (durationMs != TIME_UNSET) {
            position = Math.min(position, durationMs);
        }
        basePositionMs = position;
        baseTimeMs = SystemClock.elapsedRealtime();
        notifyListeners(new Event() {
            @Override
            public void dispatch(Player.EventListener listener) {
                listener.onPositionDiscontinuity();
            }
        });
        if (state == STATE_ENDED && position < durationMs) {
            setState(STATE_READY);
        } else {
            scheduleEnd();
        }
    }

    /** Stops reading and forgets the source: IDLE, no duration, position 0. */
    public void stop() {
        cancelLoading();
        durationMs = TIME_UNSET;
        basePositionMs = 0;
        baseTimeMs = SystemClock.elapsedRealtime();
        if (state != STATE_IDLE) {
            setState(STATE_IDLE);
        }
    }

    /** Stops everything; pending listener calls are dropped and no listener is called again. */
    public void release() {
        released = true;
        cancelLoading();
        mainHandler.removeCallbacksAndMessages(null);
        listeners.clear();
        state = STATE_IDLE;
    }

    private void cancelLoading() {
        if (loader != null) {
            loader.canceled = true;
            loader.interrupt();
            loader = null;
        }
        mainHandler.removeCallbacks(endReached);
    }

    /** Keeps the current position as the base, before the clock starts, stops or jumps. */
    private void rebase() {
        basePositionMs = getCurrentPosition();
        baseTimeMs = SystemClock.elapsedRealtime();
    }

    private void setState(int newState) {
        rebase();
        state = newState;
        scheduleEnd();
        notifyStateChanged();
    }

    /** Posts endReached for the moment the position reaches the duration, if the clock runs. */
    private void scheduleEnd() {
        mainHandler.removeCallbacks(endReached);
        if (state == STATE_READY && playWhenReady && !released) {
            mainHandler.postDelayed(endReached, Math.max(0, durationMs - getCurrentPosition()));
        }
    }

    private void onLoaded(Loader from, long duration) {
        if (from != loader || released) {
            return;
        }
        durationMs = duration;
        basePositionMs = Math.min(basePositionMs, duration);
        final Timeline timeline = new Timeline();
        notifyListeners(new Event() {
            @Override
            public void dispatch(Player.EventListener listener) {
                listener.onTimelineChanged(timeline, null);
            }
        });
        setState(STATE_READY);
    }

    private void onLoadError(Loader from, Exception cause) {
        if (from != loader || released) {
            return;
        }
        loader = null;
        final ExoPlaybackException error = new ExoPlaybackException(cause);
        notifyListeners(new Event() {
            @Override
            public void dispatch(Player.EventListener listener) {
                listener.onPlayerError(error);
            }
        });
        setState(STATE_IDLE);
    }

    private interface Event {
        void dispatch(Player.EventListener listener);
    }

    private void notifyStateChanged() {
        final boolean playWhenReadyNow = playWhenReady;
        final int stateNow = state;
        notifyListeners(new Event() {
            @Override
            public void dispatch(Player.EventListener listener) {
                listener.onPlayerStateChanged(playWhenReadyNow, stateNow);
            }
        });
    }

    private void notifyListeners(final Event event) {
        if (released) {
            return;
        }
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (Player.EventListener listener : listeners) {
                    if (released) {
                        return;
                    }
                    event.dispatch(listener);
                }
            }
        });
    }

    /** Reads the whole media through its DataSource and works out the duration. */
    private final class Loader extends Thread {

        private final MediaSource source;
        volatile boolean canceled;
        volatile long bytesRead;
        /** The length open() reported, or -1 when not known. */
        volatile long length = -1;

        Loader(MediaSource source) {
            super("SimpleExoPlayer loader");
            setDaemon(true);
            this.source = source;
        }

        @Override
        public void run() {
            DataSource dataSource = null;
            try {
                dataSource = source.createDataSource();
                length = dataSource.open(new DataSpec(source.getUri()));
                // Keeps the start of the data: the ID3v2 tag and what follows it, where the first
                // frame header is looked for. The limit is known once the tag header is in.
                ByteArrayOutputStream head = new ByteArrayOutputStream();
                long headLimit = Long.MAX_VALUE;
                byte[] buffer = new byte[16 * 1024];
                int read;
                while (!canceled && (read = dataSource.read(buffer, 0, buffer.length)) != -1) {
                    if (head.size() < headLimit) {
                        head.write(buffer, 0, (int) Math.min(read, headLimit - head.size()));
                    }
                    if (headLimit == Long.MAX_VALUE && head.size() >= 10) {
                        headLimit = id3Size(head.toByteArray()) + HEADER_SEARCH_BYTES;
                    }
                    bytesRead += read;
                }
                if (canceled) {
                    return;
                }
                byte[] start = head.toByteArray();
                int tagSize = id3Size(start);
                int bitrateKbps = firstFrameBitrateKbps(start, tagSize);
                if (bitrateKbps == 0) {
                    throw new IOException("No MPEG audio frame header in " + source.getUri());
                }
                // kbit/s is bits per ms, so bits / kbps gives ms.
                final long duration = (bytesRead - tagSize) * 8 / bitrateKbps;
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        onLoaded(Loader.this, duration);
                    }
                });
            } catch (final IOException | RuntimeException e) {
                if (!canceled) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            onLoadError(Loader.this, e);
                        }
                    });
                }
            } finally {
                if (dataSource != null) {
                    try {
                        dataSource.close();
                    } catch (IOException ignored) {
                        // Everything needed was read.
                    }
                }
            }
        }
    }

    /** The size of the ID3v2 tag at the start of data, header and footer included, or 0. */
    private static int id3Size(byte[] data) {
        if (data.length < 10 || data[0] != 'I' || data[1] != 'D' || data[2] != '3') {
            return 0;
        }
        int size = 0;
        for (int i = 6; i < 10; i++) {
            if ((data[i] & 0x80) != 0) {
                return 0; // not a syncsafe size, so not a tag
            }
            size = (size << 7) | data[i];
        }
        boolean hasFooter = (data[5] & 0x10) != 0;
        return 10 + size + (hasFooter ? 10 : 0);
    }

    /** The bitrate of the first valid MPEG audio frame header at or after from, or 0. */
    private static int firstFrameBitrateKbps(byte[] data, int from) {
        for (int i = from; i + 4 <= data.length; i++) {
            int b1 = data[i + 1] & 0xFF;
            int b2 = data[i + 2] & 0xFF;
            if ((data[i] & 0xFF) != 0xFF || (b1 & 0xE0) != 0xE0) {
                continue; // no 11-bit frame sync
            }
            int version = (b1 >> 3) & 3;       // 0 MPEG-2.5, 1 reserved, 2 MPEG-2, 3 MPEG-1
            int layer = (b1 >> 1) & 3;         // 0 reserved, 1 Layer III, 2 Layer II, 3 Layer I
            int bitrateIndex = b2 >> 4;        // 0 free format, 15 invalid
            int sampleRateIndex = (b2 >> 2) & 3; // 3 reserved
            if (version == 1 || layer == 0 || bitrateIndex == 0 || bitrateIndex == 15
                    || sampleRateIndex == 3) {
                continue;
            }
            int table = version == 3 ? 3 - layer : (layer == 3 ? 3 : 4);
            return BITRATES_KBPS[table][bitrateIndex - 1];
        }
        return 0;
    }
}
