/*
 * Shows the user's saved playlists in a vertical list, with a toolbar whose up button, like the
 * back key, finishes the screen only when showInterstitial returns false. When the device is
 * offline it only reveals the connection notice and never builds the adapter, so the list stays
 * empty and the add button gets no listener. Online, it sets up the banner and interstitial, fills
 * the list from MainPlayListDB through MainPlaylistAdapter, and reloads that adapter after a new
 * playlist is saved and on every resume.
 */
package com.dalravik.music4shared;

import android.content.Context;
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

public class MainPlaylist extends ActivityHeader {

    /**
     * Kept so the anonymous click listener can hand the activity to DialogPlaylist, since `this`
     * inside the listener is the listener itself.
     */
    private Context context;
    /**
     * Stays null while offline, which is why onResume checks it before refreshing.
     */
    private MainPlaylistAdapter adapterMainPlaylist;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        context = this;
        setContentView(R.layout.main_playlist);

        Resources resources = getResources();
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(resources.getString(R.string.main_playlist_title));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar can return null, so the up arrow is only enabled when a bar exists.
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }

        NetUtils netUtils = new NetUtils(this);
        MainPlayListDB mainPlayListDB = new MainPlayListDB(this);

        View connection = findViewById(R.id.connection);
        LinearLayout adView = findViewById(R.id.adView);
        FloatingActionButton addPlaylist = findViewById(R.id.addPlaylist);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));

        // Offline branch: only the notice is shown, and no adapter, ads or add listener are set
        // up.
        if (!netUtils.isOnline()) {
            connection.setVisibility(View.VISIBLE);
        } else {

            adSakti.smartBanner(adView);
            adSakti.getInterstitial();

            adapterMainPlaylist = new MainPlaylistAdapter(this, adSakti, mainPlayListDB);
            recyclerView.setAdapter(adapterMainPlaylist);

            addPlaylist.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A -1 id is passed here, unlike the edit action in MainPlaylistAdapter, which
                    // passes the row's parsed id.
                    DialogPlaylist dialogPlaylist = new DialogPlaylist(context, -1);
                    dialogPlaylist.DialogListener(new DialogPlaylist.DialogListener() {
                        @Override
                        public void onSave() {
                            // Reloads the whole list from the database so the newly saved playlist
                            // appears.
                            adapterMainPlaylist.refresh();
                        }
                    });
                    dialogPlaylist.show();
                }
            });

        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Re-reads the playlists each time the screen returns to the foreground, so titles and
        // counts match the database.
        if (adapterMainPlaylist != null) {
            adapterMainPlaylist.refresh();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The activity finishes, with a slide-right transition, only when showInterstitial
                // returns false; a true result leaves it open.
                if (!adSakti.showInterstitial()) {
                    finish();
                    overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
                }
                // Returns true in both outcomes, so the home event is consumed and never reaches
                // the superclass.
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is never called, so this is the only place the back key finishes the
        // screen.
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

}
