/*
 * Shows the files of one remote folder whose id arrives as the "folderID" intent extra. When
 * online, onCreate sets up the list and calls getFolderInfo, which fetches the folder record,
 * titles the toolbar from its name and, if numFiles is positive, starts the first getData page.
 * getData fetches pages of 20 files, appends each to FolderAdapter and advances offset; the scroll
 * listener calls getData again when the list stops near its end, guarded by the shared loadmore
 * and onLoading flags. When offline only the connection view is shown and no request is made.
 */
package com.dalravik.music4shared;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.Toast;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class Folder extends ActivityHeader {

    /**
     * Set from the intent only in the online branch; every request URL embeds it.
     */
    private String folderID;

    /**
     * Start index of the next page; advanced by the page size after each page that returned files.
     */
    private int offset = 0;
    /**
     * Becomes true only after a page returned files, so another page may exist; a failure or an
     * empty page clears it and no further scroll request is made.
     */
    private boolean loadmore = false;
    /**
     * True while a getData request is in flight, so scroll events cannot start a second request
     * for the same offset.
     */
    private boolean onLoading = false;

    private Context context;
    private Toolbar toolbar;
    private CircularProgressBar progressBar;
    private NetUtils netUtils;
    private Preference preference;
    private JUtil jUtil;
    private LinearLayoutManager linearLayoutManager;
    private FolderAdapter adapterFolder;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.folder);
        context = this;

        final Resources resources = getResources();
        toolbar = findViewById(R.id.toolbar);

        //------------------------
        // toolbar
        //------------------------
        toolbar.setTitle(resources.getString(R.string.folder_title));
        setSupportActionBar(toolbar);

        //-----------------------
        // Actionbar
        //----------------------
        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }//if

        final View internet = findViewById(R.id.connection);
        final LinearLayout smart = findViewById(R.id.adView);
        progressBar = findViewById(R.id.progressBar);
        final RecyclerView recyclerView = findViewById(R.id.recyclerView);

        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        netUtils = new NetUtils(this);
        preference = new Preference(this);
        jUtil = new JUtil();

        // Offline, no adapter, request or scroll listener is set up, so adapterFolder stays null
        // and only the connection view is made visible.
        if (!netUtils.isOnline()) {
            internet.setVisibility(View.VISIBLE);
        } else {
            adSakti.smartBanner(smart);
            adSakti.getInterstitial();
            adapterFolder = new FolderAdapter(this, adSakti);
            recyclerView.setAdapter(adapterFolder);
            folderID = getIntent().getStringExtra("folderID");
            getFolderInfo();

            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {

                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    // Checked only when scrolling stops. With first visible position 5 and 14
                    // visible items, 14 + 5 + 1 = 20 reaches a total of 20, so the next page loads
                    // while the last item may still be off screen.
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int visibleItemCount = linearLayoutManager.getChildCount();
                        int totalItemCount = linearLayoutManager.getItemCount();
                        int pastVisibleItems = linearLayoutManager.findFirstVisibleItemPosition();

                        if ((visibleItemCount + pastVisibleItems + 0x01) >= totalItemCount) {
                            if (loadmore && !onLoading) {
                                getData();
                            }//if
                        }//if
                    }//if
                }//onScroll
            });
            //
        }//if
    }//onCreate

    /**
     * Requests the folder record with a URL passed whole to netUtils.oauth, and sends the client
     * version and Authorization headers through NetInterceptor; redirects are not followed. A
     * record with an id titles the toolbar and decides whether to page files; otherwise a toast
     * shows the server's message and code, or empty text when they are absent.
     */
    private void getFolderInfo() {
        progressBar.setVisibility(View.VISIBLE);
        //
        final String url = netUtils.serverUrl() + "/v1_2/folders/" + folderID + "?locale=en-US";
        final String authorization = netUtils.oauth(url);
        final TreeMap<String, String> header = netUtils.params();

        header.put("X-Client-Version", preference.getXclient());
        header.put("Authorization", authorization);

        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(header));
        builder.followRedirects(false);

        final Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), builder);
        final NetInterface request = retrofit.create(NetInterface.class);
        final Call<String> call = request.fourApi(url);

        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                JSONObject jObject;
                boolean exception = false;
                String message = "";

                try {
                    final String body = netUtils.getBody(response);

                    if ((body != null) && !body.isEmpty()) {
                        jObject = new JSONObject(body);

                        // A record without id counts as an error reply; when both message and code
                        // are present they form text like "Not found\nCode : 404".
                        if (jUtil.has(jObject, "id")) {
                            // a parse error here does not show the error toast
                            try {
                                if (jUtil.has(jObject, "name")) {
                                    toolbar.setTitle(jObject.getString("name"));
                                }//if

                                if (jUtil.has(jObject, "numFiles")) {
                                    // Zero files skips the file request and keeps paging off; a
                                    // record without numFiles requests nothing and leaves loadmore
                                    // as it was.
                                    if (jObject.getInt("numFiles") > 0x00) {
                                        getData();
                                    } else {
                                        loadmore = false;
                                    }//if
                                }//if
                            } catch (JSONException ex) {
                                ex.printStackTrace();
                            }//try
                        } else {
                            if (jUtil.has(jObject, "message") && jUtil.has(jObject, "code")) {
                                message = jObject.getString("message") + "\nCode : " + jObject.getString("code");
                            }//if

                            exception = true;
                        }//if
                    } else {
                        exception = true;
                    }//if
                } catch (JSONException ex) {
                    exception = true;
                    ex.printStackTrace();
                }//try

                // An empty body, a record without id or an outer JSON error all land here.
                if (exception) {
                    Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                }//if
            }//onResponse

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable e) {
                progressBar.setVisibility(View.GONE);
                Toast.makeText(context, e.getMessage(), Toast.LENGTH_LONG).show();
            }//onFailure
        });
    }//getFolderInfo

    /**
     * Fetches one page starting at offset; onLoading is raised before the request and lowered in
     * both callbacks.
     */
    private void getData() {
        progressBar.setVisibility(View.VISIBLE);
        onLoading = true;
        //
        final String limit = "20";
        // Files come from the v1_1 endpoint with exif and id3 fields, while the folder record uses
        // v1_2; the URL is complete before it is handed to oauth.
        final String url = netUtils.serverUrl() + "/v1_1/folders/" + folderID
                + "/files?addFields=exif,id3&offset=" + offset
                + "&limit=" + limit + "&locale=en-US";

        //
        final String authorization = netUtils.oauth(url);
        final TreeMap<String, String> header = netUtils.params();

        header.put("X-Client-Version", preference.getXclient());
        header.put("Authorization", authorization);
        //
        final OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(header));
        //
        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), builder);
        NetInterface request = retrofit.create(NetInterface.class);
        Call<String> call = request.fourApi(url);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // Both flags are reset before parsing, so an empty body, a missing files array or
                // an empty page leaves paging stopped.
                onLoading = false;
                loadmore = false;

                JSONObject jObject;
                JSONArray jArray;
                boolean nodata = true;

                try {
                    final String body = netUtils.getBody(response);
                    if ((body != null) && !body.isEmpty()) {
                        jObject = new JSONObject(body.trim());

                        if (jUtil.has(jObject, "files")) {
                            jArray = jObject.getJSONArray("files");

                            if (jArray.length() > 0) {
                                nodata = false;

                                // Offset advances by a full page even when fewer files arrived:
                                // after pages of 20 and 7 files offset is 40, and the next request
                                // at 40 returns nothing and stops paging.
                                offset += 0x14;
                                loadmore = true;

                                JSONObject parent;
                                for (int i = 0; i < jArray.length(); ++i) {
                                    parent = jArray.getJSONObject(i);
                                    // Entries without an id are skipped; the adapter receives the
                                    // whole object together with its id.
                                    if (jUtil.has(parent, "id")) {
                                        adapterFolder.add(parent, parent.getString("id"));
                                    }//if
                                }//for loop
                                //
                            }//if
                        }//if
                    }//if
                } catch (JSONException ex) {
                    ex.printStackTrace();
                }//try

                if (nodata) {
                    loadmore = false;
                }//if
            }//onResponse

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable e) {
                // Failure stops paging without a toast, unlike getFolderInfo, which shows the
                // error message.
                progressBar.setVisibility(View.GONE);
                onLoading = false;
                loadmore = false;
            }//onFailure
        });
    }//getData

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // When showInterstitial returns false the activity finishes with a left-to-right
                // slide; when it returns true the activity stays open.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }//if

                return true;

            default:
                return super.onOptionsItemSelected(item);
        }//switch
    }//onOptionsItemSelected

    @Override
    public void onBackPressed() {
        // Back follows the same rule as Up navigation above.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }//if
    }//onBackPressed

}//Folder
