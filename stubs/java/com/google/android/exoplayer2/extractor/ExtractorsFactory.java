// Stand-in for ExoPlayer r2.5's ExtractorsFactory (not served at this API by Maven Central); plays
// nothing aloud. Only the type is kept: SimpleExoPlayer itself reads the MP3 frame header.
package com.google.android.exoplayer2.extractor;

public interface ExtractorsFactory {
}
