// Stand-in for AdMob's com.google.android.gms.ads.AdView (ad services are not rebuilt); it serves
// no ads and opens no network connection.
package com.google.android.gms.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner that never gets an ad: an empty FrameLayout, so it takes no room when wrapped. */
public final class AdView extends FrameLayout {

    public AdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) {}

    public void setAdSize(AdSize adSize) {}

    public void loadAd(AdRequest adRequest) {}

    public void resume() {}

    public void pause() {}

    public void destroy() {}
}
