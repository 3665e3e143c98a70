// Stand-in for Facebook Audience Network's com.facebook.ads.AdView (ad services are not rebuilt);
// it serves no ads and opens no network connection.
package com.facebook.ads;

import android.content.Context;
import android.widget.FrameLayout;

/** A banner that never gets an ad: an empty FrameLayout, so it takes no room when wrapped. */
public final class AdView extends FrameLayout {

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
    }

    public void loadAd() {}

    public void destroy() {}
}
