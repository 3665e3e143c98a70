/*
 * Java wrapper around native methods loaded from the "Music" library. Each public method forwards
 * its arguments together with the stored Context and, for every method except ads, the keysakti
 * string resource.
 */
package com.dalravik.music4shared;

import android.content.Context;

public class For4Shared {

    static {
        // Runs once when the class is first initialised; if the library cannot be loaded, the
        // class cannot be used.
        System.loadLibrary("Music");
    }

    private final String keysakti;
    private final Context context;

    public For4Shared(Context ctx) {
        this.context = ctx;
        // Read once at construction, so the key stays fixed for the life of the instance.
        keysakti = ctx.getResources().getString(R.string.keysakti);
    }

    public String ads(String id) {
        return ads(context, id);
    }

    public boolean devSakti() {
        return devSakti(context, keysakti);
    }

    public String decrypt(String pp) {
        return decrypt(context, keysakti, pp);
    }

    public String sign(String value) {
        return sign(context, value, keysakti);
    }

    public String oauth(String url, String query, String consumerKey, String consumerSecret, String token, String tokenSecret, String method) {
        return oauth(context, keysakti, url, query, consumerKey, consumerSecret, token, tokenSecret, method);
    }

    //ads
    private native String ads(Context context, String toHash);

    private native boolean devSakti(Context context, String keysakti);

    private native String decrypt(Context context, String keysakti, String pp);

    /**
     * Argument order differs from the other natives: the value comes before the key.
     */
    private native String sign(Context context, String value, String key);

    private native String oauth(Context context, String keysakti, String url, String query, String consumerKey, String consumerSecret,
                                String token, String tokenSecret, String method);
}
