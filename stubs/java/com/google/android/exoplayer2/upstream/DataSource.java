// Stand-in for ExoPlayer r2.5's DataSource (not served at this API by Maven Central); plays nothing
// aloud.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;

/** Reads one resource: open, then read until -1, then close. */
public interface DataSource {

    interface Factory {

        DataSource createDataSource();
    }

    /** Opens the resource and returns its length in bytes, or -1 when it is not known. */
    long open(DataSpec dataSpec) throws IOException;

    /** Reads up to length bytes into buffer at offset; returns how many, or -1 at the end. */
    int read(byte[] buffer, int offset, int length) throws IOException;

    void close() throws IOException;
}
