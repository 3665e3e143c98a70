package com.dalravik.music4shared;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * Results for the extra "query" in two tabs: the host's file search and the web search.
 */
public class Search extends ActivityHeader {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search);

        final String query = getIntent().getStringExtra("query");

        setHeader(query);

        final String[] titles = {getResources().getString(R.string.search_tab_file), getResources().getString(R.string.search_tab_web)};
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle arguments = new Bundle();
                arguments.putString("query", query);
                if (position == 0) {
                    FragmentSearch fragment = new FragmentSearch();
                    fragment.setArguments(arguments);
                    fragment.setData(adSakti);
                    return fragment;
                }
                FragmentGSearch fragment = new FragmentGSearch();
                fragment.setArguments(arguments);
                fragment.setData(adSakti);
                return fragment;
            }

            @Override
            public int getCount() {
                return titles.length;
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return titles[position];
            }
        });
        TabLayout tabLayout = findViewById(R.id.tabLayout);
        tabLayout.setupWithViewPager(viewPager);
    }
}
