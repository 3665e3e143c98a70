// Stand-in for AdMob's com.google.android.gms.ads.InterstitialAd (ad services are not rebuilt); it
// serves no ads and opens no network connection.
package com.google.android.gms.ads;

import android.content.Context;

/** An interstitial that never loads, so it is never shown. */
public final class InterstitialAd {

    public InterstitialAd(Context context) {}

    public void setAdUnitId(String adUnitId) {}

    public void loadAd(AdRequest adRequest) {}

    /** Always false: no ad is ever loaded. */
    public boolean isLoaded() {
        return false;
    }

    public void show() {}
}
