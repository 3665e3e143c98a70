/*
 * Runs a web search for the query passed in the fragment arguments and shows the results page by
 * page in GSearchAdapter. Setup decrypts stored settings through For4Shared. cseToken then fetches
 * a token from the search host, and only after one is parsed does getFile request the first page.
 * Each page adds results keyed by unescapedUrl and advances start by 20. Scrolling to the end
 * while loadmore is set and no request runs fetches the next page. On the first page a spelling
 * correction can be offered once, in a dialog that restarts Search with the corrected query.
 */
package com.dalravik.music4shared;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;
import retrofit2.Retrofit;

public class FragmentGSearch extends Fragment {

    /**
     * The decrypted values are filled in onCreateView; cseToken stays null until a token response
     * has been parsed.
     */
    private String query, cseToken, csecx, csekey, csesig, csexclient;
    private CircularProgressBar progressBar;
    private LinearLayoutManager linear;
    /**
     * loadmore is true only after a non-empty page; onLoading stops the scroll listener from
     * starting overlapping requests.
     */
    private boolean loadmore = false, onLoading = false;
    /**
     * Offset sent as the start parameter, raised by 20 per page to match num=20.
     */
    private int start = 0;
    private GSearchAdapter adapterGSearch;
    /**
     * Makes sure the correction dialog is shown at most once per fragment instance.
     */
    private Boolean showSpelling = false;
    /**
     * Must be supplied through setData before the view is created, otherwise the fragment opens
     * SplashScreen instead of searching.
     */
    private AdSakti adSakti;
    private NetUtils netUtils;
    private JUtil jUtil;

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
        Preference preference = new Preference(getActivity());
        For4Shared shared = new For4Shared(getActivity());
        csecx = shared.decrypt(preference.cseCx());
        csekey = shared.decrypt(preference.cseKey());
        csesig = shared.decrypt(preference.cseSig());
        csexclient = shared.decrypt(preference.cseXclient());
        // Without adSakti no adapter is attached and no request is made.
        if (adSakti != null) {
            adapterGSearch = new GSearchAdapter(getActivity(), adSakti);
            recyclerView.setAdapter(adapterGSearch);
            cseToken();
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
                        // The +1 triggers one row early: with 5 visible children, the first
                        // visible at 15 and 20 in total, 5+15+1 = 21 ≥ 20 loads more.
                        if ((visibleItemCount + firstVisibleItemPosition + 1) >= totalItemCount) {
                            if (loadmore && !onLoading) getFile();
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

    private void cseToken() {
        progressBar.setVisibility(View.VISIBLE);
        TreeMap<String, String> map = netUtils.params();
        map.put("User-Agent", netUtils.ua());
        // The decrypted client value is sent as the X-Client-Data header on every request from
        // this fragment.
        map.put("X-Client-Data", csexclient);
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(map));
        Retrofit retrofit = netUtils.retrofit(netUtils.cseHost(), builder);
        NetInterface service = retrofit.create(NetInterface.class);
        Call<String> call = service.csetoken(csecx);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                try {
                    String body = netUtils.getBody(response);
                    if (body != null && !body.isEmpty() && StringUtils.contains(body, "cse_token")) {
                        // The body is expected to contain exactly one "})(" with the JSON after
                        // it: for "x({...})({\"cse_token\":\"t\"});" explode[1] is
                        // "{\"cse_token\":\"t\"});" and removing ");" leaves valid JSON; any other
                        // shape leaves the token null.
                        String[] explode = body.split("\\}\\)\\(");
                        if (explode.length == 2) {
                            String rawJson = explode[1].replace(");", "");
                            JSONObject val = new JSONObject(rawJson);
                            if (jUtil.has(val, "cse_token")) {
                                cseToken = val.getString("cse_token");
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Without a token no search runs and no message is shown, so the list stays empty.
                if (cseToken != null) getFile();
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void getFile() {
        onLoading = true;
        // Seconds since the epoch, sent as nocache so each request URL differs.
        long uc = System.currentTimeMillis() / 1000;
        String encodedQuery = query;
        if (query != null) {
            try {
                encodedQuery = URLEncoder.encode(query, "UTF-8");
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // The URL is assembled by hand; only the query is URL-encoded here, and the other values
        // are inserted exactly as they were decrypted.
        String searchUrl =
                netUtils.cseApis()
                        + "/customsearch/v1element?key=" + csekey
                        + "&rsz=filtered_cse&num=20&hl=en&prettyPrint=false&source=gcsc&gss=.com&sig="
                        + csesig + "&cx=" + csecx + "&cse_tok=" + cseToken
                        + "&googlehost=www.google.com&nocache=" + uc
                        + "&q=" + encodedQuery + "&start=" + start;
        TreeMap<String, String> map = netUtils.params();
        map.put("User-Agent", netUtils.ua());
        map.put("X-Client-Data", csexclient);
        OkHttpClient.Builder builder = netUtils.builder();
        builder.addInterceptor(new NetInterceptor(map));
        Retrofit retrofit = netUtils.retrofit(netUtils.cseApis(), builder);
        NetInterface service = retrofit.create(NetInterface.class);
        Call<String> call = service.gSearch(searchUrl);
        progressBar.setVisibility(View.VISIBLE);
        call.enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                // Both flags are cleared first; loadmore is set again only when a non-empty page
                // is parsed.
                onLoading = false;
                loadmore = false;
                // Stays true unless a non-empty results array is found, so a missing or empty list
                // ends paging.
                boolean stop = true;
                try {
                    String body = netUtils.getBody(response);
                    if (body != null && !body.isEmpty()) {
                        JSONObject jRoot = new JSONObject(body);
                        if (jUtil.has(jRoot, "results")) {
                            JSONArray jArray = jRoot.getJSONArray("results");
                            if (jArray.length() > 0) {
                                stop = false;
                                // Spelling suggestions are checked only on the first page.
                                if (start == 0) {
                                    if (jUtil.has(jRoot, "spelling")) {
                                        if (!showSpelling) {
                                            JSONObject obj = jRoot.getJSONObject("spelling");
                                            if (jUtil.has(obj, "type")) {
                                                String type = obj.getString("type");
                                                if (jUtil.has(obj, "correctedQuery")) {
                                                    if (StringUtils.equals(type, "SPELL_CORRECTED_RESULTS")) {
                                                        String correctedQuery = obj.getString("correctedQuery");
                                                        showSpelling = true;
                                                        showCorrect(correctedQuery);
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                                // start is advanced before the items are added, so the next
                                // request asks for 20, then 40 and so on.
                                start = start + 20;
                                loadmore = true;
                                for (int i = 0; i < jArray.length(); i++) {
                                    JSONObject obj = jArray.getJSONObject(i);
                                    // Results without unescapedUrl are skipped; the URL is the id
                                    // the adapter uses to reject duplicates, and any id field the
                                    // result had is overwritten with "content".
                                    if (obj.has("unescapedUrl") && !obj.isNull("unescapedUrl")) {
                                        String url = obj.getString("unescapedUrl");
                                        obj.put("id", "content");
                                        adapterGSearch.add(obj, url);
                                    }
                                }
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                if (stop) loadmore = false;
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
                onLoading = false;
                // A failed request also ends paging, so scrolling to the end does not retry.
                loadmore = false;
            }
        });
    }

    private void showCorrect(final String correctedQuery) {
        // The reply may come after the fragment has left its activity.
        if (!isAdded()) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(getResources().getString(R.string.search_spelling, correctedQuery));
        builder.setPositiveButton(getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // Finishes the current screen and starts a new Search with the corrected query, so
                // the old results are not kept behind it.
                getActivity().finish();
                Intent intent = new Intent(getActivity(), Search.class);
                intent.putExtra("query", correctedQuery);
                startActivity(intent);
                getActivity().overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
            }
        });
        builder.setNeutralButton(getResources().getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                // The dialog is only dismissed; showSpelling stays true, so the suggestion is not
                // offered again.
                dialog.dismiss();
            }
        });
        AlertDialog alert = builder.create();
        // Showing a dialog on a finishing activity fails, so it is skipped in that case.
        if (!getActivity().isFinishing()) alert.show();
    }

    /**
     * Must be called before onCreateView; otherwise the fragment redirects to SplashScreen.
     */
    public void setData(AdSakti adSakti) {
        this.adSakti = adSakti;
    }
}
