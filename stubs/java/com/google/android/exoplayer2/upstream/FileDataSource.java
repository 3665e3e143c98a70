// Stand-in for ExoPlayer r2.5's FileDataSource (not served at this API by Maven Central); plays
// nothing aloud. It really reads the file.
package com.google.android.exoplayer2.upstream;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

/** Reads a local file named by the path of a file:// URI. */
public final class FileDataSource implements DataSource {

    /** Any failure to open, read or close the file. */
    public static class FileDataSourceException extends IOException {

        public FileDataSourceException(IOException cause) {
            super(cause);
        }
    }

    private RandomAccessFile file;

    public FileDataSource() {}

    /**
     * Opens the file from its start and returns its length. A file that is already open is closed
     * first, so the player can open again a source the app opened itself.
     */
    @Override
    public long open(DataSpec dataSpec) throws FileDataSourceException {
        close();
        String path = dataSpec.uri.getPath();
        try {
            if (path == null) {
                throw new FileNotFoundException("No file path in " + dataSpec.uri);
            }
            file = new RandomAccessFile(path, "r");
            return file.length();
        } catch (IOException e) {
            close();
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws FileDataSourceException {
        if (file == null) {
            throw new FileDataSourceException(new IOException("Not opened"));
        }
        if (length == 0) {
            return 0;
        }
        try {
            return file.read(buffer, offset, length);
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        }
    }

    @Override
    public void close() throws FileDataSourceException {
        if (file == null) {
            return;
        }
        try {
            file.close();
        } catch (IOException e) {
            throw new FileDataSourceException(e);
        } finally {
            file = null;
        }
    }
}
