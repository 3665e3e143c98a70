package com.dalravik.music4shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.LinearLayout;

/**
 * Base of the app's screens. It makes the screen's AdSakti before the subclass's own onCreate code
 * runs, hands the lifecycle on to it, and puts the search field in the toolbar menu: a submitted
 * query opens Search with the extra "query".
 */
public class ActivityHeader extends AppCompatActivity {

    protected AdSakti adSakti;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        adSakti = new AdSakti(this);
    }

    /**
     * For a screen whose layout has a toolbar and a banner slot (adView): the toolbar with this
     * title and up, the banner and the interstitial.
     */
    protected void setHeader(String title) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle(title);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowHomeEnabled(true);
        }
        LinearLayout adView = findViewById(R.id.adView);
        adSakti.smartBanner(adView);
        adSakti.getInterstitial();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_search, menu);
        final MenuItem item = menu.findItem(R.id.search);
        SearchView searchView = (SearchView) item.getActionView();
        searchView.setQueryHint(getResources().getString(R.string.search_hint));
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                item.collapseActionView();
                Intent intent = new Intent(ActivityHeader.this, Search.class);
                intent.putExtra("query", query);
                startActivity(intent);
                overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                return true;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                return false;
            }
        });
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Up and back close the screen, unless an interstitial is shown instead.
     */
    @Override
    public void onBackPressed() {
        if (!adSakti.showInterstitial()) {
            finish();
            overridePendingTransition(R.anim.slide_from_left, R.anim.slide_to_right);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        adSakti.onResume();
    }

    @Override
    protected void onPause() {
        adSakti.onPause();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        adSakti.onDestroy();
        super.onDestroy();
    }

    /**
     * Closes the app: every screen of the task is finished.
     */
    public void exit() {
        finishAffinity();
    }
}
