package com.dalravik.music4shared;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.CardView;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;

import fr.castorflex.android.circularprogressbar.CircularProgressBar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Lists the entries of promote.php, a JSON array of {name, link, icon}; a tap opens the link.
 */
public class Promote extends ActivityHeader {

    private CircularProgressBar progressBar;
    private NetUtils netUtils;
    private JUtil jUtil;
    private final JSONArray entries = new JSONArray();
    private RecyclerView.Adapter<EntryHolder> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.promote);

        setHeader(getResources().getString(R.string.promote_title));

        netUtils = new NetUtils(this);
        jUtil = new JUtil();
        progressBar = findViewById(R.id.progressBar);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new RecyclerView.Adapter<EntryHolder>() {
            @Override
            public EntryHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new EntryHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_promote, parent, false));
            }

            @Override
            public void onBindViewHolder(EntryHolder holder, int position) {
                bind(holder, entries.optJSONObject(position));
            }

            @Override
            public int getItemCount() {
                return entries.length();
            }
        };
        recyclerView.setAdapter(adapter);
        getData();
    }

    private void getData() {
        progressBar.setVisibility(View.VISIBLE);
        NetInterface netInterface = netUtils.retrofit(netUtils.promote(), netUtils.builder()).create(NetInterface.class);
        netInterface.promote().enqueue(new Callback<String>() {
            @Override
            public void onResponse(@NonNull Call<String> call, @NonNull Response<String> response) {
                progressBar.setVisibility(View.GONE);
                String body = netUtils.getBody(response);
                if (body == null) {
                    return;
                }
                try {
                    JSONArray array = new JSONArray(body);
                    for (int i = 0; i < array.length(); i++) {
                        JSONObject entry = array.getJSONObject(i);
                        if (jUtil.has(entry, "name") && jUtil.has(entry, "link")) {
                            entries.put(entry);
                        }
                    }
                    adapter.notifyDataSetChanged();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onFailure(@NonNull Call<String> call, @NonNull Throwable t) {
                progressBar.setVisibility(View.GONE);
            }
        });
    }

    private void bind(EntryHolder holder, final JSONObject entry) {
        final String link = entry.optString("link");
        holder.title.setText(entry.optString("name"));
        holder.info.setText(link);
        TextDraw tile = TextDraw.builder().beginConfig().width(86).height(86).endConfig()
                .buildRoundRect("", ColorGen.MATERIAL.getRandomColor(), 10);
        if (jUtil.has(entry, "icon")) {
            Glide.with(this).load(entry.optString("icon")).apply(new RequestOptions().override(86, 86).placeholder(tile)).into(holder.thumb);
        } else {
            holder.thumb.setImageDrawable(tile);
        }
        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
            }
        });
    }

    private static class EntryHolder extends RecyclerView.ViewHolder {

        private final CardView cardView;
        private final ImageView thumb;
        private final TextView title;
        private final TextView info;

        private EntryHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cardView);
            thumb = v.findViewById(R.id.thumb);
            title = v.findViewById(R.id.title);
            info = v.findViewById(R.id.info);
        }
    }
}
