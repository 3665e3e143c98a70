// Stand-in for ExoPlayer r2.5's MediaSource (not served at this API by Maven Central); plays
// nothing aloud. Its two methods are the stand-in's own: they tell SimpleExoPlayer what to read and
// how.
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public interface MediaSource {

    /** Where the media is. */
    Uri getUri();

    /** A DataSource to read the media through. */
    DataSource createDataSource();
}
