// Stand-in for ExoPlayer r2.5's DefaultHttpDataSourceFactory (not served at this API by Maven
// Central); plays nothing aloud.
package com.google.android.exoplayer2.upstream;

/** Makes DefaultHttpDataSources with the given User-Agent, timeouts and redirect rule. */
public final class DefaultHttpDataSourceFactory implements DataSource.Factory {

    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;

    /** The bandwidth meter is not told about transfers: it measures nothing here. */
    public DefaultHttpDataSourceFactory(String userAgent, BandwidthMeter bandwidthMeter,
            int connectTimeoutMs, int readTimeoutMs, boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    @Override
    public DataSource createDataSource() {
        return new DefaultHttpDataSource(userAgent, connectTimeoutMs, readTimeoutMs,
                allowCrossProtocolRedirects);
    }
}
