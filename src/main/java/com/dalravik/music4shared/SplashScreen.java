/*
 * Runs the startup checks as a chain before opening the main page: connectivity and the devSakti
 * check, a country lookup saved as the locale, a PONG reply from the server, storage permissions,
 * a signed configuration request, and finally a token request whose result is stored before
 * MainPage starts. Each step starts the next one from its asynchronous callback, so the order
 * holds only through those callbacks. Failures show a dialog whose type decides the retry: 1
 * reruns the permission request, 2 reruns the configuration fetch, and 0 offers only exit.
 */
package com.dalravik.music4shared;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.widget.TextView;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class SplashScreen extends ActivityHeader {

    private JUtil jUtil;
    private Resources resources;
    private NetUtils netUtils;
    private For4Shared nganjukSakti;
    private Preference preference;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.splash_screen);

        resources = getResources();
        netUtils = new NetUtils(SplashScreen.this);
        nganjukSakti = new For4Shared(SplashScreen.this);
        preference = new Preference(SplashScreen.this);
        jUtil = new JUtil();

        TextView version = findViewById(R.id.version);
        // Fills the version resource with the app name and the fixed text "2.0".
        String version_str = resources.getString(R.string.version, resources.getString(R.string.app_name), "2.0");
        version.setText(version_str);

        // Either check failing shows a type 0 dialog, so the chain stops with only the exit
        // choice.
        if (!netUtils.isOnline()) {
            String noinet = resources.getString(R.string.noinet);
            showDialog(noinet, 0);
        } else {
            if (!nganjukSakti.devSakti()) {
                String unautorized = resources.getString(R.string.unautorized);
                showDialog(unautorized, 0);
            } else {
                getLocale();
            }
        }
    }

    /**
     * The country lookup is best-effort: a missing body, a parse error and a network failure all
     * still continue to checkServer, leaving the stored locale as it was.
     */
    private void getLocale() {
        // The header map from netUtils gets a User-Agent added and is handed to NetInterceptor on
        // this request's client.
        final TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(params));
        String servicelist = "http://ip-api.com/json";
        String baseUrl = "http://ip-api.com";
        Retrofit retrofit = netUtils.retrofit(baseUrl, builder);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(servicelist);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                //noinspection ConstantConditions
                String body = netUtils.getBody(response);
                if (body != null) {
                    try {
                        JSONObject data = new JSONObject(body);
                        if (jUtil.has(data, "countryCode")) {
                            String countryCode = data.getString("countryCode");
                            // Lowercases a code such as "US" to "us" before saving it; a reply
                            // without countryCode saves nothing.
                            String countryCode_lc = StringUtils.lowerCase(countryCode);
                            preference.updateLocale(countryCode_lc);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // checkServer runs whether or not a body came back, so the locale step never
                // blocks startup.
                checkServer();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                checkServer();
            }
        });
    }

    /**
     * Unlike the other requests, no NetInterceptor is added here, so only what netUtils.builder
     * sets up applies.
     */
    private void checkServer() {
        OkHttpClient.Builder builder = netUtils.builder();
        String baseUrl = netUtils.serverUrl();
        Retrofit retrofit = netUtils.retrofit(baseUrl, builder);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.checkServer();
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                //noinspection ConstantConditions
                String body = netUtils.getBody(response);
                // The reply is compared after trimming and case-sensitively, so " PONG\n" passes
                // while "pong" shows the blocked dialog.
                if (body == null || body.isEmpty() || !StringUtils.equals(body.trim(), "PONG")) {
                    String msg = resources.getString(R.string.server_blocked);
                    // Type 0 adds no retry button, so the only way forward from here is exit.
                    showDialog(msg, 0);
                } else {
                    requestPermission();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                String msg = resources.getString(R.string.server_blocked);
                showDialog(msg, 0);
            }
        });
    }

    private void requestPermission() {
        // Runtime permission requests exist only from API 23 on; older versions go straight to
        // appConfig.
        if (Build.VERSION.SDK_INT >= 23) {
            int storage_1 = ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            int storage_2 = ContextCompat.checkSelfPermission(SplashScreen.this, Manifest.permission.READ_EXTERNAL_STORAGE);
            // checkSelfPermission gives 0 for granted and -1 for denied, so the sum is nonzero
            // when either is missing, e.g. one denied gives -1 and both give -2.
            if ((storage_1 + storage_2) != 0) {
                // Request code 112 is the one onRequestPermissionsResult checks for before
                // treating a denial as a failure.
                ActivityCompat.requestPermissions(SplashScreen.this, new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                }, 112);
            } else {
                appConfig();
            }
        } else {
            appConfig();
        }
    }

    /**
     * Any denied permission in a 112 result shows a retry dialog and stops; every other outcome,
     * including an empty grantResults or a different request code, falls through to appConfig.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        boolean fail = false;
        if (requestCode == 112) {
            if (grantResults.length > 0) {
                for (final int grantResult : grantResults) {
                    if (grantResult == PackageManager.PERMISSION_DENIED) {
                        String rejected_msg = resources.getString(R.string.permission_rejected);
                        showDialog(rejected_msg, 1);
                        fail = true;
                        break;
                    }
                }
            }
        }
        if (!fail) {
            appConfig();
        }
    }

    private void appConfig() {
        // Takes the time in whole seconds, e.g. 12345678 ms becomes 12345; the same string is both
        // signed and sent next to the signature.
        final long now = System.currentTimeMillis() / 1000;
        String nowStr = String.valueOf(now);
        String sign = nganjukSakti.sign(nowStr);
        final TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());
        params.put("X-Client-Name", getPackageName());
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(params));
        String baseUrl = netUtils.configUrl();
        Retrofit retrofit = netUtils.retrofit(baseUrl, builder);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.appConfig(sign, nowStr);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                // fail starts true and only a non-empty body clears it; a JSONException after
                // that, such as a missing email or pwd key, sets it back so the retry dialog
                // appears.
                boolean fail = true;
                try {
                    //noinspection ConstantConditions
                    String body = netUtils.getBody(response);
                    if (body != null && !body.isEmpty()) {
                        fail = false;
                        JSONObject conf = new JSONObject(body);
                        // The whole configuration is stored before the credential keys are read,
                        // so it stays saved even when reading them fails.
                        preference.configuration(conf);

                        String encemail = conf.getString("email");
                        String encpwd = conf.getString("pwd");
                        String email = nganjukSakti.decrypt(encemail);
                        String pwd = nganjukSakti.decrypt(encpwd);
                        // On success no dialog is shown here; getToken takes over the rest of the
                        // flow.
                        getToken(email, pwd);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    fail = true;
                }
                if (fail) {
                    String msg = resources.getString(R.string.config_failed);
                    showDialog(msg, 2);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                String msg = resources.getString(R.string.config_failed);
                showDialog(msg, 2);
            }
        });
    }

    private void getToken(String email, String pwd) {
        String baseUrl = netUtils.serverUrl();
        // The credentials travel as query parameters, and this same URL string is passed to
        // netUtils.oauth to build the Authorization header and then requested through fourApi.
        String oauthUrl = baseUrl + "/oauth/token?sauth_login=" + email + "&sauth_password=" + pwd + "&locale=en-US";
        String authorization = netUtils.oauth(oauthUrl);
        final TreeMap<String, String> params = netUtils.params();
        params.put("X-Client-Version", preference.getXclient());
        params.put("Authorization", authorization);
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(params));
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), builder);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(oauthUrl);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                boolean fail = false;
                //noinspection ConstantConditions
                String body = netUtils.getBody(response);
                // Both key names are required; since "oauth_token_secret" contains "oauth_token",
                // the first check alone would pass on a body holding only the secret.
                if (body == null || body.isEmpty() || !StringUtils.contains(body, "oauth_token") || !StringUtils.contains(body, "oauth_token_secret")) {
                    fail = true;
                } else {
                    // Response body is a form-encoded list of key=value pairs
                    String[] access = body.trim().split("[&=]");
                    Map<String, String> map = new HashMap<>();
                    // Stopping before length - 1 drops a trailing unpaired element, so a
                    // five-element array yields two pairs.
                    for (int i = 0; i < access.length - 1; i += 2) {
                        map.put(access[i], access[i + 1]);
                    }
                    String token = map.get("oauth_token");
                    String token_secret = map.get("oauth_token_secret");
                    token = token.trim();
                    token_secret = token_secret.trim();
                    // The token pair is saved before the main page is started.
                    preference.updateToken(token, token_secret);
                    goToMain();
                }
                if (fail) {
                    String msg = resources.getString(R.string.config_failed);
                    showDialog(msg, 2);
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                String msg = resources.getString(R.string.config_failed);
                showDialog(msg, 2);
            }
        });
    }

    private void goToMain() {
        Intent main = new Intent(SplashScreen.this, MainPage.class);
        startActivity(main);
        overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
        // finish removes the splash from the back stack, so Back from MainPage does not return
        // here.
        finish();
    }

    /**
     * The neutral exit button is on every dialog; type only selects an extra retry button, and 0
     * or any other value adds none.
     */
    private void showDialog(String msg, int type) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(SplashScreen.this);
        dialog.setMessage(msg);
        dialog.setNeutralButton(resources.getString(R.string.exit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
                exit();
            }
        });

        switch (type) {
            case 1:
                dialog.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        dialogInterface.dismiss();
                        requestPermission();
                    }
                });
                break;
            case 2:
                dialog.setPositiveButton(resources.getString(R.string.tryagain), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        appConfig();
                    }
                });
                break;
        }
        final AlertDialog alertDialog = dialog.create();
        // Returning true consumes every key, so Back cannot just dismiss the dialog and instead
        // goes through exit.
        alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                if (keyCode == KeyEvent.KEYCODE_BACK) {
                    exit();
                }
                return true;
            }
        });
        // Network callbacks can arrive after the activity is finishing or destroyed, and showing a
        // dialog on a window that is going away throws, so it is skipped then.
        if (!isDestroyed() && !isFinishing()) {
            alertDialog.show();
        }
    }

    /**
     * Back always goes through exit rather than the default activity behaviour.
     */
    @Override
    public void onBackPressed() {
        exit();
    }
}
