/*
 * Home screen activity that lists mp3 files from the server, sorted by monthly downloads, in pages
 * of 20, and hosts the navigation drawer. onCreate wires ads, the drawer menu and the list only
 * when the device is online, then calls getData for the first page; a scroll listener calls
 * getData again near the end of the list. getData and its callbacks share offset, loadmore and
 * onLoading: the request sets onLoading, and the response clears it, adds items to the adapter and
 * advances offset only when more results remain. Ghost mode sends a fixed query and never pages.
 */
package com.dalravik.music4shared;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.design.widget.NavigationView;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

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

public class MainPage extends ActivityHeader {

    private Context context;
    private Resources resources;
    private NetUtils netUtils;

    private LinearLayoutManager linearLayoutManager;
    private DrawerLayout drawerLayout;
    private CircularProgressBar progressBar;
    private MusicAdapter adapterMusic;

    /**
     * Offset of the next page to request; advanced by 20 only after a response shows more results
     * remain.
     */
    private int offset = 0;
    /**
     * True only between a response that advanced offset and the next request; the scroll listener
     * needs it to fetch.
     */
    private boolean loadmore = false;
    /**
     * Set while a request is in flight so the scroll listener cannot start a second one.
     */
    private boolean onLoading = false;

    private JUtil jUtil;
    private Preference preference;
    private DownloadDB downloadDB;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_page);

        context = this;
        resources = getResources();
        netUtils = new NetUtils(this);
        jUtil = new JUtil();
        preference = new Preference(this);
        downloadDB = new DownloadDB(this);

        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(getResources().getString(R.string.app_name));
        setSupportActionBar(toolbar);

        View connection = findViewById(R.id.connection);
        LinearLayout adview = findViewById(R.id.adview);
        drawerLayout = findViewById(R.id.drawerLayout);
        progressBar = findViewById(R.id.progressBar);
        NavigationView navigationView = findViewById(R.id.navigationView);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);

        linearLayoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Offline, only the connection view is shown: no adapter is attached, no ads or drawer
        // menu are set up and no request is sent.
        if (!netUtils.isOnline()) {
            connection.setVisibility(View.VISIBLE);
        } else {
            adSakti.smartBanner(adview);
            adSakti.getInterstitial();

            Menu menu = navigationView.getMenu();
            String[] title = resources.getStringArray(R.array.menu_title);
            TypedArray icon = resources.obtainTypedArray(R.array.menu_icon);
            // Menu item ids equal the array index, so the order of menu_title and menu_icon must
            // match the 0 to 4 cases in the listener below; a missing icon entry yields -1.
            for (int i = 0; i < title.length; i++) {
                menu.add(Menu.NONE, i, i, title[i]).setIcon(icon.getResourceId(i, -1));
            }
            icon.recycle();

            ActionBarDrawerToggle actionBarDrawerToggle = new ActionBarDrawerToggle(this, drawerLayout, toolbar,
                    R.string.open_drawer, R.string.close_drawer) {
                @Override
                public void onDrawerClosed(View drawerView) {
                    super.onDrawerClosed(drawerView);
                }

                @Override
                public void onDrawerOpened(View drawerView) {
                    super.onDrawerOpened(drawerView);
                }
            };
            actionBarDrawerToggle.syncState();

            navigationView.setNavigationItemSelectedListener(new NavigationView.OnNavigationItemSelectedListener() {
                @Override
                public boolean onNavigationItemSelected(@NonNull MenuItem menuItem) {
                    Intent intent = null;
                    // Cases 0 to 3 only pick a target; case 4 acts at once and leaves intent null,
                    // so the shared launch block below is skipped for it.
                    switch (menuItem.getItemId()) {
                        case 0:
                            intent = new Intent(context, Download.class);
                            break;
                        case 1:
                            intent = new Intent(context, MainPlaylist.class);
                            break;
                        case 2:
                            intent = new Intent(context, Setting.class);
                            break;
                        case 3:
                            intent = new Intent(context, Promote.class);
                            break;
                        case 4:
                            // Exit proceeds only when showInterstitial returns false; it first
                            // sends a DOWNLOAD_STOP intent to DownloadServices for every id in
                            // downloadDB.stopList().
                            if (!adSakti.showInterstitial()) {
                                if (downloadDB.count() > 0) {
                                    for (String fileId : downloadDB.stopList()) {
                                        Intent stopIntent = new Intent(context, DownloadServices.class);
                                        stopIntent.setAction(DownloadServices.DOWNLOAD_STOP);
                                        stopIntent.putExtra("fileID", fileId);
                                        context.startService(stopIntent);
                                    }
                                }
                                exit();
                            }
                            break;
                    }
                    // showInterstitial is consulted again here, so a screen opens only when it
                    // returns false; the drawer closes in every case.
                    if (intent != null) {
                        if (!adSakti.showInterstitial()) {
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                    drawerLayout.closeDrawers();
                    return true;
                }
            });

            adapterMusic = new MusicAdapter(this, adSakti);
            recyclerView.setAdapter(adapterMusic);
            getData();

            // In ghost mode no scroll listener is added, so only the first page ever loads.
            if (!preference.isGhost()) {
                recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);
                    }

                    @Override
                    public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                        if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                            int visibleItemCount = linearLayoutManager.getChildCount();
                            int totalItemCount = linearLayoutManager.getItemCount();
                            int firstVisibleItem = linearLayoutManager.findFirstVisibleItemPosition();
                            // Fetches when the last visible row is within one of the end: with
                            // first visible 12, 7 rows shown and 20 in total, 12 + 7 + 1 = 20
                            // meets the threshold.
                            if (firstVisibleItem + visibleItemCount + 1 >= totalItemCount) {
                                // Both flags must agree: loadmore says another page exists,
                                // onLoading blocks overlapping requests.
                                if (loadmore && !onLoading) {
                                    getData();
                                }
                            }
                        }
                    }
                });
            }
        }
    }

    private void getData() {
        progressBar.setVisibility(View.VISIBLE);
        // onLoading is set before the request is queued and cleared in both callbacks.
        onLoading = true;

        // Ghost mode appends a fixed query string; otherwise the URL carries no query parameter.
        String query = (preference.isGhost()) ? "&query=" + resources.getString(R.string.ghost_query) : "";

        // The offset and the limit of 20 here must stay in step with the offset + 20 arithmetic in
        // onResponse.
        String url = netUtils.serverUrl() + "/web/rest/v1_2/files?category=1&sort=downloads_monthly,desc&view=web"
                + "&limit=20&type=mp3&offset=" + offset + "&locale=" + preference.getLocale() + query;

        // Entries from netUtils.params() plus a User-Agent entry, handed to NetInterceptor on a
        // fresh client builder for this request.
        TreeMap<String, String> params = netUtils.params();
        params.put("User-Agent", netUtils.ua());

        OkHttpClient.Builder client = netUtils.builder();
        client.addInterceptor(new NetInterceptor(params));

        Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), client);
        NetInterface netInterface = retrofit.create(NetInterface.class);
        Call<String> call = netInterface.fourApi(url);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                onLoading = false;
                // loadmore is cleared first, so a response without items or without totalCount
                // ends paging.
                loadmore = false;

                try {
                    String bodyString = netUtils.getBody(response);
                    if (bodyString != null && !bodyString.isEmpty()) {
                        JSONObject jsonRoot = new JSONObject(bodyString.trim());
                        if (jUtil.has(jsonRoot, "items")) {
                            JSONArray jsonArray = jsonRoot.getJSONArray("items");
                            if (jsonArray.length() > 0) {
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject jsonObject = jsonArray.getJSONObject(i);
                                    // Items without a non-empty fileId are skipped; the fileId
                                    // doubles as the adapter's id argument.
                                    if (jUtil.has(jsonObject, "fileId")) {
                                        adapterMusic.add(jsonObject, jsonObject.getString("fileId"));
                                    }
                                }

                                if (jUtil.has(jsonRoot, "totalCount")) {
                                    // Compares totalCount with the end of the page just loaded.
                                    // Example: totalCount 45 loads offsets 0, 20 and 40 only.
                                    if (jsonRoot.getInt("totalCount") > offset + 20) {
                                        loadmore = true;
                                        offset = offset + 20;
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                // loadmore is left as it was, so a failed later page can be requested again on the
                // next idle scroll, while a failed first page leaves it false and nothing retries.
                progressBar.setVisibility(View.GONE);
                onLoading = false;
            }
        });
    }

    @Override
    public void onBackPressed() {
        // Back never leaves the screen here: it closes an open drawer and otherwise opens it.
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawers();
        } else {
            drawerLayout.openDrawer(GravityCompat.START);
        }
    }
}
