// Stand-in for ExoPlayer r2.5's DataSpec (not served at this API by Maven Central); plays nothing
// aloud. Only the whole-resource form is kept.
package com.google.android.exoplayer2.upstream;

import android.net.Uri;

/** Names the data to read: the whole resource at uri. */
public final class DataSpec {

    public final Uri uri;

    public DataSpec(Uri uri) {
        this.uri = uri;
    }
}
