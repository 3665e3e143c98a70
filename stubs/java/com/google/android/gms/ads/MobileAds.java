// Stand-in for AdMob's com.google.android.gms.ads.MobileAds (ad services are not rebuilt); it
// serves no ads and opens no network connection.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {

    private MobileAds() {}

    public static void initialize(Context context, String applicationId) {}
}
