// Stand-in for ExoPlayer r2.5's ExtractorMediaSource (not served at this API by Maven Central);
// plays nothing aloud.
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.extractor.ExtractorsFactory;
import com.google.android.exoplayer2.upstream.DataSource;

/** A media file at a URI, read through DataSources from the given factory. */
public final class ExtractorMediaSource implements MediaSource {

    /** Only the type is kept; the stand-in never calls it. */
    public interface EventListener {
    }

    private final Uri uri;
    private final DataSource.Factory dataSourceFactory;

    /** The extractors factory, event handler and event listener are not used. */
    public ExtractorMediaSource(Uri uri, DataSource.Factory dataSourceFactory,
            ExtractorsFactory extractorsFactory, Handler eventHandler, EventListener eventListener) {
        this.uri = uri;
        this.dataSourceFactory = dataSourceFactory;
    }

    @Override
    public Uri getUri() {
        return uri;
    }

    @Override
    public DataSource createDataSource() {
        return dataSourceFactory.createDataSource();
    }
}
