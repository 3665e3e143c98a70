// Stand-in for Facebook Audience Network's com.facebook.ads.AdSize (ad services are not rebuilt);
// it serves no ads and opens no network connection.
package com.facebook.ads;

public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize();
    public static final AdSize RECTANGLE_HEIGHT_250 = new AdSize();

    private AdSize() {}
}
