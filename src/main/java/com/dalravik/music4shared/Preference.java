/*
 * Wraps the app's private SharedPreferences file, named after the package, for the save folder,
 * remote configuration, OAuth tokens, login fields, the rating prompt and the locale. The
 * constructor adds defaults only for keys not yet present and applies them in one go, so existing
 * values are kept. Keys that come only from configuration, such as ad ids, cse values and the
 * consumer key, stay absent until it runs, and their getters fall back to null or "". Every update
 * method puts into the one shared Editor and then calls apply, which changes the in-memory values
 * at once and writes to disk in the background.
 */
package com.dalravik.music4shared;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;

import org.json.JSONException;
import org.json.JSONObject;

public class Preference {

    private final SharedPreferences sharedPreferences;
    /**
     * Created once and shared by every writer here, so any puts left pending when a method returns
     * early are written with the next apply from any method.
     */
    private final SharedPreferences.Editor editor;

    public Preference(Context context) {
        sharedPreferences = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);
        editor = sharedPreferences.edit();

        // The default save folder is the public Downloads directory; mkdir creates only the last
        // path element, and if it fails an empty string is stored.
        if (!sharedPreferences.contains("savefolder")) {
            File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            boolean success = true;
            if (!folder.exists()) {
                success = folder.mkdir();
            }
            // success stays true when the folder already exists, so an existing folder's path is
            // always stored.
            editor.putString("savefolder", success ? folder.getAbsolutePath() : "");
        }

        if (!sharedPreferences.contains("oauth_token")) {
            editor.putString("oauth_token", "");
        }

        if (!sharedPreferences.contains("oauth_token_secret")) {
            editor.putString("oauth_token_secret", "");
        }

        // treeUri records whether savefolder holds a tree URI instead of a plain path; it starts
        // as false.
        if (!sharedPreferences.contains("treeUri")) {
            editor.putBoolean("treeUri", false);
        }

        // Seeded with the time this runs, so a fresh install starts its rating interval at first
        // launch.
        if (!sharedPreferences.contains("ratetime")) {
            Long time = System.currentTimeMillis();
            editor.putLong("ratetime", time);
        }

        if (!sharedPreferences.contains("rateshow")) {
            editor.putBoolean("rateshow", true);
        }

        if (!sharedPreferences.contains("username")) {
            editor.putString("username", "");
        }

        if (!sharedPreferences.contains("password")) {
            editor.putString("password", "");
        }
        if (!sharedPreferences.contains("keyword")) {
            editor.putString("keyword", "");
        }

        if (!sharedPreferences.contains("locale")) {
            editor.putString("locale", "en-US");
        }

        // One apply for all seeded keys; a second construction finds them present and adds
        // nothing.
        editor.apply();

    }

    /**
     * Returns a new Editor, not the shared field, so the caller must apply or commit it.
     */
    public SharedPreferences.Editor editor() {
        return sharedPreferences.edit();
    }

    /**
     * Copies server settings into preferences; each nested block is read only when its key is
     * present and not JSON null.
     */
    public void configuration(JSONObject jo) {
        try {

            if (jo.has("admob") && !jo.isNull("admob")) {

                JSONObject admob = jo.getJSONObject("admob");

                // Every sub-key in a present block is required; a missing one throws
                // JSONException, skips the rest of the method and its apply, and leaves the puts
                // made so far pending in the shared editor.
                editor.putString("google_app_id", admob.getString("app_id"));
                editor.putString("google_banner_id", admob.getString("banner_id"));
                editor.putString("google_interstitial_id", admob.getString("interstitial_id"));
                editor.putString("google_native_id", admob.getString("native_id"));
                editor.putString("google_video_id", admob.getString("video_id"));
            }

            if (jo.has("facebook") && !jo.isNull("facebook")) {

                JSONObject facebook = jo.getJSONObject("facebook");

                editor.putString("facebook_banner_id", facebook.getString("banner_id"));
                editor.putString("facebook_interstitial_id", facebook.getString("interstitial_id"));
                editor.putString("facebook_native_id", facebook.getString("native_id"));
            }

            // These four ints are read without a presence check, so a reply lacking any of them
            // stops the method at that point.
            editor.putInt("ad_active", jo.getInt("ad_active"));
            editor.putInt("random_start", jo.getInt("random_start"));
            editor.putInt("random_finish", jo.getInt("random_finish"));
            editor.putInt("random_selected", jo.getInt("random_selected"));

            // Key and secret are stored only when both are present and not null;
            // "oauth_consumer_screet" is used as written for both the JSON key and the preference
            // key.
            if (jo.has("oauth_consumer_key") && !jo.isNull("oauth_consumer_key") && jo.has("oauth_consumer_screet") && !jo.isNull("oauth_consumer_screet")) {
                editor.putString("oauth_consumer_key", jo.getString("oauth_consumer_key"));
                editor.putString("oauth_consumer_screet", jo.getString("oauth_consumer_screet"));
            }

            if (jo.has("xclient") && !jo.isNull("xclient")) {
                editor.putString("xclient", jo.getString("xclient"));
            }

            if (jo.has("ip") && !jo.isNull("ip")) {
                editor.putString("ip", jo.getString("ip"));
            }

            if (jo.has("cse") && !jo.isNull("cse")) {

                JSONObject cse = jo.getJSONObject("cse");

                editor.putString("cse_cx", cse.getString("cx"));
                editor.putString("cse_key", cse.getString("key"));
                editor.putString("cse_sig", cse.getString("sig"));
                editor.putString("cse_xclient", cse.getString("xclient"));
            }

            if (jo.has("keyword") && !jo.isNull("keyword")) {
                editor.putString("keyword", jo.getString("keyword"));
            }

            // Stored only when sent; otherwise isGhost keeps its earlier value, or false if it was
            // never set.
            if (jo.has("isGhost") && !jo.isNull("isGhost")) {
                editor.putBoolean("isGhost", jo.getBoolean("isGhost"));
            }

            editor.apply();

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public String cseCx() {
        return sharedPreferences.getString("cse_cx", "");
    }

    public String cseKey() {
        return sharedPreferences.getString("cse_key", "");
    }

    public String cseSig() {
        return sharedPreferences.getString("cse_sig", "");
    }

    public String cseXclient() {
        return sharedPreferences.getString("cse_xclient", "");
    }

    public void updateToken(String oauth_token, String oauth_token_secret) {
        editor.putString("oauth_token", oauth_token);
        editor.putString("oauth_token_secret", oauth_token_secret);
        editor.apply();
    }

    /**
     * Sets the token values back to "", the same value the constructor seeds, rather than removing
     * the keys.
     */
    public void resetToken() {
        editor.putString("oauth_token", "");
        editor.putString("oauth_token_secret", "");
        editor.apply();
    }

    /**
     * The null default lets callers tell a never-configured ad id from a configured one.
     */
    public String getGoogleAppId() {
        return sharedPreferences.getString("google_app_id", null);
    }

    public String getGoogleBannerId() {
        return sharedPreferences.getString("google_banner_id", null);
    }

    public String getGoogleInterstitialId() {
        return sharedPreferences.getString("google_interstitial_id", null);
    }

    public String getGoogleNativeId() {
        return sharedPreferences.getString("google_native_id", null);
    }

    public String getGoogleVideoId() {
        return sharedPreferences.getString("google_video_id", null);
    }

    public String getFbBannerId() {
        return sharedPreferences.getString("facebook_banner_id", null);
    }

    public String getFbInterstitialId() {
        return sharedPreferences.getString("facebook_interstitial_id", null);
    }

    public String getFbNativeId() {
        return sharedPreferences.getString("facebook_native_id", null);
    }

    public int getAdActive() {
        return sharedPreferences.getInt("ad_active", 0);
    }

    /**
     * Without configuration the defaults are start 1, finish 3 and selected 2.
     */
    public int getRandomStart() {
        return sharedPreferences.getInt("random_start", 1);
    }

    public int getRandomFinish() {
        return sharedPreferences.getInt("random_finish", 3);
    }

    public int getRandomSelected() {
        return sharedPreferences.getInt("random_selected", 2);
    }

    public String getIp() {
        return sharedPreferences.getString("ip", "");
    }

    public String keyword() {
        return sharedPreferences.getString("keyword", "");
    }

    /**
     * path and isTreeUri are stored together so savefolder and treeUri always change as a pair.
     */
    public void updateSavePath(String path, boolean isTreeUri) {
        editor.putString("savefolder", path);
        editor.putBoolean("treeUri", isTreeUri);
        editor.apply();
    }

    /**
     * Repeats the constructor's Downloads default and also sets treeUri back to false, because the
     * stored path is now a plain path.
     */
    public void resetSavePath() {
        File folder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        boolean success = true;
        if (!folder.exists()) {
            success = folder.mkdir();
        }
        editor.putString("savefolder", success ? folder.getAbsolutePath() : "");
        editor.putBoolean("treeUri", false);
        editor.apply();
    }

    public String getSavePath() {
        return sharedPreferences.getString("savefolder", null);
    }

    public boolean getTreeUri() {
        return sharedPreferences.getBoolean("treeUri", false);
    }

    public String consumerKey() {
        return sharedPreferences.getString("oauth_consumer_key", null);
    }

    public String consumerSecret() {
        return sharedPreferences.getString("oauth_consumer_screet", null);
    }

    public String oauthToken() {
        return sharedPreferences.getString("oauth_token", "");
    }

    public String oauthTokenSecret() {
        return sharedPreferences.getString("oauth_token_secret", "");
    }

    public String getXclient() {
        return sharedPreferences.getString("xclient", "");
    }

    /**
     * When ratetime is missing the default is the current time, so the time elapsed since it works
     * out to zero.
     */
    public Long getRateTime() {
        Long time = System.currentTimeMillis();
        return sharedPreferences.getLong("ratetime", time);
    }

    /**
     * Restarts the rating interval from now.
     */
    public void updateRateTime() {
        Long time = System.currentTimeMillis();
        editor.putLong("ratetime", time);
        editor.apply();
    }

    public Boolean getRateShow() {
        return sharedPreferences.getBoolean("rateshow", true);
    }

    public void updateRateShow(Boolean isShow) {
        editor.putBoolean("rateshow", isShow);
        editor.apply();
    }

    /**
     * Both values are stored exactly as given; the constructor seeds them as "".
     */
    public void updateUser(String username, String password) {
        editor.putString("username", username);
        editor.putString("password", password);
        editor.apply();
    }

    public String username() {
        return sharedPreferences.getString("username", "");
    }

    public String password() {
        return sharedPreferences.getString("password", "");
    }

    public boolean isGhost() {
        return sharedPreferences.getBoolean("isGhost", false);
    }

    /**
     * Both the seed and the fallback are "en-US", so this returns that value until updateLocale
     * stores another.
     */
    public String getLocale() {
        return sharedPreferences.getString("locale", "en-US");
    }

    public void updateLocale(String locale) {
        editor.putString("locale", locale);
        editor.apply();
    }

}
