/*
 * Groups network helpers: a connectivity check, OkHttp and Retrofit builders with a String
 * converter, base addresses produced through decode, the WebView user agent, OAuth signing through
 * For4Shared with keys from Preference, and reading a response body as text or null. Apart from
 * the context no state is held, so each call builds its objects afresh.
 */
package com.dalravik.music4shared;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Base64;
import android.webkit.WebSettings;

import java.io.IOException;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import retrofit2.Response;
import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class NetUtils {

    private final Context context;

    public NetUtils(Context context) {
        this.context = context;
    }

    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        // isConnectedOrConnecting also counts a connection that is still being set up as online.
        return (netInfo != null && netInfo.isConnectedOrConnecting());
    }

    /**
     * Returns a new builder on each call, so callers can add settings before passing it to
     * retrofit.
     */
    public OkHttpClient.Builder builder() {
        return new OkHttpClient.Builder();
    }

    public Retrofit retrofit(String url, OkHttpClient.Builder builder) {
        // Only the scalars converter is registered, so interface methods can return String or
        // ResponseBody but not parsed objects.
        return new Retrofit.Builder().client(builder.build()).addConverterFactory(ScalarsConverterFactory.create()).baseUrl(url).build();
    }

    /**
     * Each address getter returns whatever decode produces for its string.
     */
    public String serverUrl() {
        return decode("");
    }

    public String configUrl() {
        return decode("");
    }

    public String cseHost() {
        return decode("");
    }

    public String cseApis() {
        return decode("");
    }

    public String promote() {
        return decode("");
    }

    public TreeMap<String, String> params() {
        return new TreeMap<>();
    }

    public String ua() {
        String ua = "Android";
        // When WebSettings throws a RuntimeException, the plain Android string is returned
        // instead.
        try {
            ua = WebSettings.getDefaultUserAgent(context);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        return ua;
    }

    public String oauth(String url) {
        Preference preference = new Preference(context);
        For4Shared for4Shared = new For4Shared(context);
        // Scheme, host and path form the base string, and the query goes separately to
        // For4Shared.oauth as the parameter text with method GET.
        Uri uri = Uri.parse(url);
        String query = uri.getQuery();
        // Uri.getQuery gives null when there is no query, which is replaced by an empty string.
        if (query == null) {
            query = "";
        }
        return for4Shared.oauth(uri.getScheme() + "://" + uri.getHost() + uri.getPath(), query, preference.consumerKey(), preference.consumerSecret(), preference.oauthToken(), preference.oauthTokenSecret(), "GET");
    }

    public String oauthPost(String url, String data) {
        Preference preference = new Preference(context);
        For4Shared for4Shared = new For4Shared(context);
        Uri uri = Uri.parse(url);
        // Same signing for POST, with the request body data in place of the query, so any query on
        // url is left out of the base string.
        return for4Shared.oauth(uri.getScheme() + "://" + uri.getHost() + uri.getPath(), data, preference.consumerKey(), preference.consumerSecret(), preference.oauthToken(), preference.oauthTokenSecret(), "POST");
    }

    private String decode(String s) {
        // Flag 0 is Base64.DEFAULT.
        byte[] de = Base64.decode(s, 0);
        // An address that decodes to nothing points at the server set by the "server" property.
        return de.length == 0 ? System.getProperty("server", "") : new String(de);
    }

    public String getBody(Response<String> response) {

        String string;

        // A successful response yields the trimmed body, or null when the body is null or empty; a
        // whitespace-only body trims to an empty string, not null.
        if (response.isSuccessful()) {

            string = response.body();
            if (string != null && !string.isEmpty()) {
                string = string.trim();
            } else {
                string = null;
            }

        } else {

            // A failed response yields the error body text untrimmed; a missing or empty error
            // body, or an IOException while reading it, gives null.
            if (response.errorBody() != null) {
                try {
                    string = response.errorBody().string();
                    if (string == null || string.isEmpty()) {
                        string = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    string = null;
                }
            } else {
                string = null;
            }

        }

        return string;
    }
}
