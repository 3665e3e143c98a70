/*
 * Builds and manages AdMob banner and interstitial ads and Facebook banners from IDs read through
 * Preference, each passed through For4Shared.ads before use. The constructor decides which
 * networks are enabled (hasAdmob, hasFb) and builds one shared AdRequest with keywords, and every
 * later method does nothing for a disabled network. Banner methods add views to a caller's
 * LinearLayout and record them so the screen's onResume, onPause and onDestroy can forward
 * lifecycle calls. The interstitial is created lazily, reloaded after each show, and shown only on
 * a random draw.
 */
package com.dalravik.music4shared;

import android.content.Context;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Random;

public class AdSakti {

    /**
     * Inclusive bounds of the random draw in showInterstitial and the value that draw must equal,
     * all read once from Preference.
     */
    private final int adStart;
    private final int adFinish;
    private final int adSelected;
    private final Context context;
    /**
     * Banners created by this object, kept so the lifecycle methods can reach them; cleared only
     * in onDestroy.
     */
    private final ArrayList<AdView> admobList;
    private final ArrayList<com.facebook.ads.AdView> fbList;
    private InterstitialAd interstitialAd;

    private String fbBanner;
    private String admobBanner;
    /**
     * Shared by every AdMob banner and interstitial load; stays null when AdMob is disabled.
     */
    private AdRequest adRequest;
    private String admobInterstitial;

    private boolean hasAdmob = false, hasFb = false;

    public AdSakti(Context ctx) {

        this.context = ctx;

        Preference preference = new Preference(ctx);
        For4Shared for4Shared = new For4Shared(ctx);

        String appIdGoogle = preference.getGoogleAppId();
        adStart = preference.getRandomStart();
        adFinish = preference.getRandomFinish();
        adSelected = preference.getRandomSelected();

        admobList = new ArrayList<>();
        fbList = new ArrayList<>();

        // AdMob is enabled only by a non-empty app ID; the banner and interstitial IDs are not
        // checked here.
        if (appIdGoogle != null && !appIdGoogle.isEmpty()) {

            hasAdmob = true;

            appIdGoogle = for4Shared.ads(appIdGoogle);
            admobBanner = for4Shared.ads(preference.getGoogleBannerId());
            admobInterstitial = for4Shared.ads(preference.getGoogleInterstitialId());

            MobileAds.initialize(ctx, appIdGoogle);

            String keyword = preference.keyword();
            AdRequest.Builder builder = new AdRequest.Builder();

            // keyword() must not return null. "pop,rock" adds the keywords "pop" and "rock"; "pop"
            // adds "pop".
            if (!keyword.isEmpty()) {
                for (String item : keyword.split(",")) {
                    builder.addKeyword(item);
                }
            }

            adRequest = builder.build();
        }

        // Facebook banners are enabled independently of AdMob, by a non-empty banner ID.
        fbBanner = preference.getFbBannerId();
        if (fbBanner != null && !fbBanner.isEmpty()) {
            hasFb = true;
            fbBanner = for4Shared.ads(fbBanner);
        }
    }

    public void smartBanner(LinearLayout linearLayout) {

        if (hasAdmob) {
            AdView adView = new AdView(context);
            adView.setAdUnitId(admobBanner);
            adView.setAdSize(AdSize.SMART_BANNER);
            adView.loadAd(adRequest);
            linearLayout.addView(adView);
            admobList.add(adView);
        }

    }

    /**
     * The first call creates and loads the interstitial; later calls reload only when no ad is
     * loaded, so a ready ad is kept.
     */
    public void getInterstitial() {
        if (hasAdmob) {
            if (interstitialAd != null) {
                if (!interstitialAd.isLoaded()) {
                    interstitialAd.loadAd(adRequest);
                }
            } else {
                interstitialAd = new InterstitialAd(context);
                interstitialAd.setAdUnitId(admobInterstitial);
                interstitialAd.loadAd(adRequest);
            }
        }
    }

    /**
     * Returns true only when an ad was actually shown; callers such as DownloadAdapter go on with
     * their own action on false. On a hit with no ready ad it starts a load instead of showing.
     */
    public boolean showInterstitial() {
        if (hasAdmob) {
            // Only show when the random draw hits the configured value
            if (randomInt(adStart, adFinish) == adSelected) {
                if (interstitialAd != null) {
                    if (interstitialAd.isLoaded()) {
                        interstitialAd.show();
                        // Starts loading the next ad right after showing, so a later hit can show
                        // it.
                        interstitialAd.loadAd(adRequest);
                        return true;
                    } else {
                        getInterstitial();
                    }
                } else {
                    getInterstitial();
                }
            }
        }
        return false;
    }

    /**
     * The two Facebook methods differ only in size: a 50-high strip here, a 250-high rectangle in
     * fbBanner250.
     */
    public void fbBanner50(LinearLayout linearLayout) {
        if (hasFb) {
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, fbBanner, com.facebook.ads.AdSize.BANNER_HEIGHT_50);
            linearLayout.addView(adView);
            adView.loadAd();
            fbList.add(adView);
        }
    }


    public void fbBanner250(LinearLayout linearLayout) {
        if (hasFb) {
            com.facebook.ads.AdView adView = new com.facebook.ads.AdView(context, fbBanner, com.facebook.ads.AdSize.RECTANGLE_HEIGHT_250);
            linearLayout.addView(adView);
            adView.loadAd();
            fbList.add(adView);
        }
    }

    /**
     * Inclusive on both ends: min 1 and max 5 give nextInt(5) in 0..4, plus 1, so 1..5, and a
     * match with adSelected 3 is one chance in five. A max below min gives a non-positive bound,
     * which nextInt rejects with IllegalArgumentException.
     */
    private int randomInt(int min, int max) {
        return new Random().nextInt((max - min) + 1) + min;
    }

    /**
     * Forwards only to AdMob banners; Facebook banners get no resume or pause calls.
     */
    public void onResume() {
        if (admobList.size() > 0) {
            for (int i = 0; i < admobList.size(); i++) {
                AdView adView = admobList.get(i);
                if (adView != null) {
                    adView.resume();
                }
            }
        }
    }

    public void onPause() {
        if (admobList.size() > 0) {
            for (int i = 0; i < admobList.size(); i++) {
                AdView adView = admobList.get(i);
                if (adView != null) {
                    adView.pause();
                }
            }
        }
    }

    /**
     * Destroys and forgets the banners of both networks; the interstitial is left as it is.
     */
    public void onDestroy() {
        if (admobList.size() > 0) {
            for (int i = 0; i < admobList.size(); i++) {
                AdView adView = admobList.get(i);
                if (adView != null) {
                    adView.destroy();
                }
            }
            admobList.clear();
        }

        if (fbList.size() > 0) {
            for (int i = 0; i < fbList.size(); i++) {
                com.facebook.ads.AdView adView = fbList.get(i);
                if (adView != null) {
                    adView.destroy();
                }
            }
            fbList.clear();
        }
    }
}
