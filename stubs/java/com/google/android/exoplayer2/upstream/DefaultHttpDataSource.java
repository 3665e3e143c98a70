// Stand-in for ExoPlayer r2.5's DefaultHttpDataSource (not served at this API by Maven Central);
// plays nothing aloud. It really fetches the resource over HttpURLConnection.
package com.google.android.exoplayer2.upstream;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;

/** Reads an http(s) resource with a GET; made by DefaultHttpDataSourceFactory. */
public final class DefaultHttpDataSource implements DataSource {

    private static final int MAX_REDIRECTS = 20;

    private final String userAgent;
    private final int connectTimeoutMs;
    private final int readTimeoutMs;
    private final boolean allowCrossProtocolRedirects;

    private HttpURLConnection connection;
    private InputStream stream;

    DefaultHttpDataSource(String userAgent, int connectTimeoutMs, int readTimeoutMs,
            boolean allowCrossProtocolRedirects) {
        this.userAgent = userAgent;
        this.connectTimeoutMs = connectTimeoutMs;
        this.readTimeoutMs = readTimeoutMs;
        this.allowCrossProtocolRedirects = allowCrossProtocolRedirects;
    }

    /**
     * Connects, following redirects itself (HttpURLConnection never follows one between http and
     * https), and returns the Content-Length, or -1 when the server sends none. A response other
     * than 2xx throws.
     */
    @Override
    public long open(DataSpec dataSpec) throws IOException {
        close();
        URL url = new URL(dataSpec.uri.toString());
        checkProtocol(url);
        for (int redirects = 0; ; redirects++) {
            HttpURLConnection c = (HttpURLConnection) url.openConnection();
            c.setConnectTimeout(connectTimeoutMs);
            c.setReadTimeout(readTimeoutMs);
            c.setRequestProperty("User-Agent", userAgent);
            c.setInstanceFollowRedirects(false);
            // Connection and read failures here reach the caller as bare IOExceptions, where
            // ExoPlayer's DefaultHttpDataSource wraps them in an HttpDataSourceException that
            // carries the DataSpec.
            int code = c.getResponseCode();
            if (code == 300 || code == 301 || code == 302 || code == 303 || code == 307 || code == 308) {
                String location = c.getHeaderField("Location");
                c.disconnect();
                if (location == null) {
                    throw new ProtocolException("Redirect " + code + " without Location from " + url);
                }
                if (redirects == MAX_REDIRECTS) {
                    throw new ProtocolException("Too many redirects from " + dataSpec.uri);
                }
                URL next = new URL(url, location);
                checkProtocol(next);
                if (!allowCrossProtocolRedirects && !next.getProtocol().equals(url.getProtocol())) {
                    throw new ProtocolException("Redirect from " + url + " to " + next + " not allowed");
                }
                url = next;
                continue;
            }
            if (code < 200 || code > 299) {
                c.disconnect();
                // A code outside 2xx throws a plain IOException in this stub, where ExoPlayer
                // throws InvalidResponseCodeException holding the response code and headers.
                throw new IOException("HTTP response " + code + " from " + url);
            }
            connection = c;
            stream = c.getInputStream();
            return c.getContentLengthLong();
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (stream == null) {
            throw new IOException("Not opened");
        }
        return length == 0 ? 0 : stream.read(buffer, offset, length);
    }

    @Override
    public void close() throws IOException {
        try {
            if (stream != null) {
                stream.close();
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
            stream = null;
            connection = null;
        }
    }

    private static void checkProtocol(URL url) throws ProtocolException {
        String protocol = url.getProtocol();
        if (!"http".equals(protocol) && !"https".equals(protocol)) {
            throw new ProtocolException("Not http or https: " + url);
        }
    }
}
