/*
 * Turns any start command that carries an action into an ACTION_UPDATE broadcast that holds the
 * original action in an extra named action, so receivers of that broadcast do the actual handling.
 * It refuses binding and returns START_NOT_STICKY, so the system does not recreate it after
 * killing it.
 */
package com.dalravik.music4shared;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

public class MusicServices extends Service {

    public static String ACTION_PLAY = "ACTION_PLAY";
    public static String ACTION_NEXT = "ACTION_NEXT";
    public static String ACTION_PREVIOUS = "ACTION_PREVIOUS";
    public static String ACTION_PAUSE = "ACTION_PAUSE";
    public static String ACTION_UPDATE = "ACTION_UPDATE";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // A start without an action sends nothing.
        if (intent != null && intent.getAction() != null) {

            String action = intent.getAction();

            Intent actionIntent = new Intent(ACTION_UPDATE);
            actionIntent.putExtra("action", action);
            sendBroadcast(actionIntent);

        }

        return START_NOT_STICKY;
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

}
