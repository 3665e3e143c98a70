package com.dalravik.music4shared;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

/**
 * Asks once in a while whether to rate the app. It asks only while rating is still wanted and
 * WAIT has passed since the first run or the last "Later".
 */
public class RateMe {

    private static final long WAIT = 3L * 24 * 60 * 60 * 1000;

    public RateMe(final Activity activity) {
        final Preference preference = new Preference(activity);
        if (!preference.getRateShow() || System.currentTimeMillis() - preference.getRateTime() < WAIT) {
            return;
        }

        Resources resources = activity.getResources();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setMessage(resources.getString(R.string.rate_message, resources.getString(R.string.app_name)));
        builder.setPositiveButton(resources.getString(R.string.rate_now), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preference.updateRateShow(false);
                String packageName = activity.getPackageName();
                try {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
                } catch (ActivityNotFoundException e) {
                    activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
                }
            }
        });
        builder.setNeutralButton(resources.getString(R.string.rate_later), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preference.updateRateTime();
            }
        });
        builder.setNegativeButton(resources.getString(R.string.rate_never), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                preference.updateRateShow(false);
            }
        });
        if (!activity.isFinishing()) {
            builder.show();
        }
    }
}
