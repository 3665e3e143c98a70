// Stand-in for AdMob's com.google.android.gms.ads.AdRequest (ad services are not rebuilt); it
// serves no ads and opens no network connection.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {}

    public static final class Builder {

        public Builder() {}

        /** The keyword is not kept: no request is ever sent. */
        public Builder addKeyword(String keyword) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
