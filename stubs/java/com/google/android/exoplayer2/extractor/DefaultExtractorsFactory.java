// Stand-in for ExoPlayer r2.5's DefaultExtractorsFactory (not served at this API by Maven Central);
// plays nothing aloud.
package com.google.android.exoplayer2.extractor;

public final class DefaultExtractorsFactory implements ExtractorsFactory {
}
