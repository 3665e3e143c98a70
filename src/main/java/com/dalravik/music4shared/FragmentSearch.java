/*
 * Lists server files matching the query from arguments, 20 per page, in MusicAdapter. getData
 * encodes the query and requests one page at the current offset. It adds each item that has a
 * fileId and advances offset only when totalCount shows more results. The scroll listener calls
 * getData again when the list end is reached, loadmore is set and no request is running.
 */
package com.dalravik.music4shared;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.TreeMap;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FragmentSearch extends Fragment {

    private String query;
    private CircularProgressBar progressBar;
    private LinearLayoutManager linear;
    private boolean loadmore = false, onLoading = false;
    private MusicAdapter adapterMusic;
    private AdSakti adSakti;
    private NetUtils netUtils;
    private JUtil jUtil;
    /**
     * Example with totalCount 45: after offset 0, 45 > 20 moves it to 20; 45 > 40 moves it to 40;
     * then 45 > 60 fails and paging stops after three pages.
     */
    private int offset = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_search, container, false);
        progressBar = view.findViewById(R.id.progressBar);
        RecyclerView recyclerView = view.findViewById(R.id.recyclerView);
        linear = new LinearLayoutManager(getActivity(), LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(linear);
        query = getArguments().getString("query");
        netUtils = new NetUtils(getActivity());
        jUtil = new JUtil();
        // Without adSakti, set through setData before the view is created, the fragment opens
        // SplashScreen and loads nothing.
        if (adSakti != null) {
            adapterMusic = new MusicAdapter(getActivity(), adSakti);
            recyclerView.setAdapter(adapterMusic);
            getData();
            recyclerView.addOnScrollListener(new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                    super.onScrolled(recyclerView, dx, dy);
                }

                @Override
                public void onScrollStateChanged(RecyclerView recyclerView, int newState) {
                    if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                        int visibleItemCount = linear.getChildCount();
                        int totalItemCount = linear.getItemCount();
                        int firstVisibleItemPosition = linear.findFirstVisibleItemPosition();
                        // The +1 triggers one row early: 5 visible, first visible 15, 20 in total
                        // gives 21 ≥ 20.
                        if ((visibleItemCount + firstVisibleItemPosition + 1) >= totalItemCount) {
                            if (loadmore && !onLoading) getData();
                        }
                    }
                }
            });
        } else {
            Intent intent = new Intent(getActivity(), SplashScreen.class);
            startActivity(intent);
        }
        return view;
    }

    private void getData() {
        try {
            // UTF-8 is always supported in Java, so the catch below only guards the checked
            // exception.
            String encodedQuery = URLEncoder.encode(query, "UTF-8");
            progressBar.setVisibility(View.VISIBLE);
            onLoading = true;
            // Fixed filters: category 1, newest first, 20 per page starting at offset.
            String url = netUtils.serverUrl() + "/web/rest/v1_2/files?category=1" +
                    "&sort=time,desc&view=web&limit=20&query=" + encodedQuery + "&offset=" + offset;
            TreeMap<String, String> map = netUtils.params();
            map.put("User-Agent", netUtils.ua());
            OkHttpClient.Builder builder = netUtils.builder();
            builder.addInterceptor(new NetInterceptor(map));
            Retrofit retrofit = netUtils.retrofit(netUtils.serverUrl(), builder);
            NetInterface service = retrofit.create(NetInterface.class);
            Call<String> call = service.fourApi(url);
            call.enqueue(new Callback<String>() {
                @Override
                public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                    progressBar.setVisibility(View.GONE);
                    onLoading = false;
                    // Cleared first and set again only when totalCount shows another page.
                    loadmore = false;
                    try {
                        String body = netUtils.getBody(response);
                        if (body != null && !body.isEmpty()) {
                            // Trimmed so surrounding whitespace does not make JSONObject fail.
                            JSONObject jRoot = new JSONObject(body.trim());
                            if (jUtil.has(jRoot, "items")) {
                                JSONArray jArray = jRoot.getJSONArray("items");
                                if (jArray.length() > 0) {
                                    for (int i = 0; i < jArray.length(); i++) {
                                        JSONObject jContent = jArray.getJSONObject(i);
                                        if (jUtil.has(jContent, "fileId")) {
                                            String id = jContent.getString("fileId");
                                            // The adapter is given fileId as the key, so a file
                                            // returned twice is shown only once.
                                            adapterMusic.add(jContent, id);
                                        }
                                    }
                                    if (jUtil.has(jRoot, "totalCount")) {
                                        int totalCount = jRoot.getInt("totalCount");
                                        // Compares against the end of the page just fetched;
                                        // offset moves only here, so a failed page can be asked
                                        // for again.
                                        if (totalCount > offset + 20) {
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
                    progressBar.setVisibility(View.GONE);
                    // loadmore is left as it was, so after a failed later page the next idle
                    // scroll at the end retries the same offset; a failed first page is not
                    // retried.
                    onLoading = false;
                }
            });
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * Must be called before onCreateView; otherwise the fragment redirects to SplashScreen.
     */
    public void setData(AdSakti adSakti) {
        this.adSakti = adSakti;
    }
}
