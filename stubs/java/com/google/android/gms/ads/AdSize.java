// Stand-in for AdMob's com.google.android.gms.ads.AdSize (ad services are not rebuilt); it serves
// no ads and opens no network connection.
package com.google.android.gms.ads;

public final class AdSize {

    public static final AdSize SMART_BANNER = new AdSize();

    private AdSize() {}
}
