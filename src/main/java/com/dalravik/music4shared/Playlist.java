/*
 * Shows the tracks of one playlist and starts playback of the whole playlist. onCreate reads the
 * playlist id from the launching intent, takes the toolbar title from MainPlayListDB, and passes
 * PlaylistDB and the id to PlaylistAdapter, which fills the list. When offline, only the
 * connection view is made visible, and no ads, adapter or play-button listener are set up. The
 * play button, the Up arrow and Back each call adSakti.showInterstitial() first and act only when
 * it returns false.
 */
package com.dalravik.music4shared;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;

public class Playlist extends ActivityHeader {

    /**
     * Kept as a field so the play-button listener can count this playlist's rows at tap time.
     */
    private PlaylistDB playlistDB;
    /**
     * Held so the anonymous listener can build an Intent, because inside that class "this" is the
     * listener and not the activity.
     */
    private Context context;
    /**
     * Raw "playlistId" extra, parsed with Integer.parseInt at each use; a missing or non-numeric
     * extra makes parseInt throw NumberFormatException.
     */
    private String playlistId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.playlist);

        context = this;

        Resources resources = getResources();

        Toolbar toolbar = findViewById(R.id.toolbar);
        // Generic title for the offline case; the online branch replaces it with the stored
        // playlist title.
        toolbar.setTitle(resources.getString(R.string.playlist_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        MainPlayListDB mainPlayListDB = new MainPlayListDB(this);
        playlistDB = new PlaylistDB(this);

        View connection = findViewById(R.id.connection);

        LinearLayout adView = findViewById(R.id.adView);

        FloatingActionButton fab = findViewById(R.id.play);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Offline: the list stays without an adapter and the button without a listener, so tapping
        // play does nothing.
        if (!netUtils.isOnline()) {

            connection.setVisibility(View.VISIBLE);

        } else {

            adSakti.smartBanner(adView);

            adSakti.getInterstitial();

            Intent intent = getIntent();
            playlistId = intent.getStringExtra("playlistId");

            toolbar.setTitle(mainPlayListDB.getTitle(Integer.parseInt(playlistId)));

            recyclerView.setAdapter(new PlaylistAdapter(this, adSakti, playlistDB, playlistId));

            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    // A true result means an interstitial was shown and this tap is used up; the
                    // user must tap again to continue.
                    if (!adSakti.showInterstitial()) {
                        // The player opens only when the playlist has at least one row, so a tap
                        // on an empty playlist does nothing.
                        if (playlistDB.count(Integer.parseInt(playlistId)) > 0) {
                            Intent intent = new Intent(context, MusicPlayer.class);
                            // Only the playlist key is passed here, while the adapter passes a
                            // single track's fileId, title and thumbnailUrl.
                            intent.putExtra("playlistId", playlistId);
                            startActivity(intent);
                            overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                }
            });

        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // Up is handled like Back and reports true even when the interstitial took the tap, so the
        // framework does no default navigation.
        if (id == android.R.id.home) {
            if (!adSakti.showInterstitial()) {
                finish();
                overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
            }
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed() is not called, so the activity closes only through finish() when
        // no interstitial was shown.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
