// Stand-in for ExoPlayer r2.5's Util (not served at this API by Maven Central); plays nothing
// aloud. Only getUserAgent is kept.
package com.google.android.exoplayer2.util;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

public final class Util {

    private Util() {}

    /** Returns "applicationName/versionName (Linux; Android release)". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            versionName = context.getPackageManager()
                    .getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = null;
        }
        if (versionName == null) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux; Android " + Build.VERSION.RELEASE + ")";
    }
}
