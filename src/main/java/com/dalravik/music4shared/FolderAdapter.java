/*
 * Shows a growing list of file entries, held as JSON objects, in a RecyclerView and inserts a
 * banner-ad row each time the list length reaches a multiple of ten. add appends each item once,
 * tracked by its id, and notifies the view of every insertion. onBindViewHolder reads the JSON at
 * the bound position and either fills the ad container or fills in the title, a thumbnail with a
 * coloured placeholder, and an info text built from the size and id3 fields. Taps on the thumbnail
 * or the row first let adSakti show an interstitial. Only when none is shown does it open the
 * player or detail screen, and only for items whose mimeType is audio/mpeg.
 */
package com.dalravik.music4shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings("ConstantConditions")
public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.ViewHolder> {

    private final Context context;
    private final JUtil jUtil;
    private final SmartUtils smartUtils;
    /**
     * Ids already added, used by add to reject duplicates; ad rows are never recorded here, so
     * this list gets shorter than jarr once ads are inserted.
     */
    private final ArrayList<String> listid;
    /**
     * Backing list in display order, holding content items and synthetic {"id":"ads"} rows; an
     * adapter position is the index into this array.
     */
    private final JSONArray jarr;
    private final AdSakti adSakti;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity; the click handlers then start the screen
     * without the slide transition.
     */
    private Activity activity;

    public FolderAdapter(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;
        jUtil = new JUtil();
        smartUtils = new SmartUtils(context);
        listid = new ArrayList<>();
        jarr = new JSONArray();
        colorGen = ColorGen.MATERIAL;
        try {
            // A non-Activity context throws ClassCastException here, which is caught so
            // construction still succeeds.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public FolderAdapter.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.adapter_music, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final FolderAdapter.ViewHolder holder, int position) {
        try {
            // A missing "id" makes getString throw JSONException, caught at the end, so the
            // recycled holder keeps whatever an earlier bind put in it.
            JSONObject item = jarr.getJSONObject(position);
            final String id = item.getString("id");
            // Ad placeholder rows are the ones add inserts with id "ads"; they show only the
            // banner container.
            if (StringUtils.equals(id, "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                adSakti.fbBanner50(holder.ads);
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                // Hidden by default; the play icon appears only when there is no thumbnail URL or
                // Glide rejects the load.
                holder.play.setVisibility(View.GONE);
                final String finalName;
                String name = "";
                if (jUtil.has(item, "name")) {
                    name = item.getString("name");
                    holder.title.setText(name);
                } else {
                    // Cleared explicitly because the holder may be recycled from another item.
                    holder.title.setText("");
                }
                finalName = name;
                // A new colour is picked on every bind, so the same item can get a different
                // placeholder colour after scrolling.
                int randomColor = colorGen.getRandomColor();
                // The same size is used for the placeholder drawable and the Glide override, so
                // the image does not jump when it replaces the placeholder.
                int size = 86;
                TextDraw drawable = TextDraw.builder()
                        .beginConfig()
                        .width(size)
                        .height(size)
                        .endConfig()
                        .buildRoundRect("", randomColor, 10);
                String thumbnailUrl = "";
                if (jUtil.has(item, "thumbnailUrl")) {
                    thumbnailUrl = item.getString("thumbnailUrl");
                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .override(size, size)
                                .centerCrop()
                                .placeholder(drawable)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        // Glide loads asynchronously and shows the placeholder until the image
                        // arrives; DiskCacheStrategy.ALL caches both the original and the resized
                        // image.
                        Glide.with(context).load(thumbnailUrl).apply(requestOptions).into(holder.thumb);
                    } catch (IllegalArgumentException e) {
                        holder.thumb.setImageDrawable(drawable);
                        holder.play.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.play.setVisibility(View.VISIBLE);
                    // Cancels any load still pending from an earlier bind of this recycled view,
                    // so it cannot overwrite the placeholder later.
                    Glide.with(context).clear(holder.thumb);
                    holder.thumb.setImageDrawable(drawable);
                }
                final String finalThumbnailUrl = thumbnailUrl;
                // Example: size 5000000 and id3 {"bitrate":"128","year":"99","length":"215000"}
                // give "Size : …\nBitrate : 128 kbps, Length : 03:35, ", with the year dropped and
                // a trailing separator kept.
                String info = "";
                if (jUtil.has(item, "size")) {
                    long fileSize = item.getLong("size");
                    info += "Size : " + smartUtils.fileSize(fileSize) + "\n";
                }
                if (jUtil.has(item, "id3")) {
                    JSONObject id3 = item.getJSONObject("id3");
                    Iterator<String> iterator = id3.keys();
                    String separator = ", ";
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        String value = id3.getString(key);
                        // Empty values and the literal "0" are skipped entirely.
                        if (value.length() != 0 && !StringUtils.equals(value, "0")) {
                            String k = StringUtils.capitalize(key);
                            String v = value;
                            if ("bitrate".equals(key)) {
                                v += " kbps";
                            }
                            // A year shorter than four characters is blanked here and then dropped
                            // by the isEmpty check below.
                            if ("year".equals(key) && value.length() < 4) {
                                v = "";
                            }
                            if ("samplerate".equals(key)) {
                                k = "Sample Rate";
                            }
                            if ("length".equals(key)) {
                                // The length is treated as milliseconds: 215000 / 1000 = 215 s,
                                // which formatElapsedTime renders as "03:35".
                                v = DateUtils.formatElapsedTime(Long.parseLong(v) / 1000);
                            }
                            // Every kept pair ends with ", ", so a non-empty id3 part always ends
                            // in the separator.
                            if (!TextUtils.isEmpty(v)) {
                                v += separator;
                                info += k + " : " + v;
                            }
                        }
                    }
                }
                holder.info.setText(info);
                // Only "audio/mpeg" counts as playable; any other or missing mimeType makes both
                // taps show the not_music toast.
                boolean mp3 = false;
                if (jUtil.has(item, "mimeType")) {
                    if (StringUtils.equals(item.getString("mimeType"), "audio/mpeg")) {
                        mp3 = true;
                    }
                }
                String previewUrl = "";
                if (jUtil.has(item, "previewUrl")) {
                    previewUrl = item.getString("previewUrl");
                }
                // Final copies so the anonymous click listeners can capture the values of this
                // bind.
                final boolean finalIsMusic = mp3;
                final String finalPreviewUrl = previewUrl;
                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When showInterstitial returns true the tap is used by the ad and nothing
                        // else happens; the user has to tap again.
                        if (!adSakti.showInterstitial()) {
                            if (finalIsMusic) {
                                Intent intent = new Intent(context, MusicPlayer.class);
                                // The receiving screen reads these exact extra keys, so renaming
                                // one here breaks it.
                                intent.putExtra("fileId", id);
                                intent.putExtra("title", finalName);
                                intent.putExtra("thumbnailUrl", finalThumbnailUrl);
                                intent.putExtra("previewUrl", finalPreviewUrl);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            } else {
                                String message = context.getResources().getString(R.string.not_music);
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            if (finalIsMusic) {
                                Intent intent = new Intent(context, ViewMusic.class);
                                // Note the key spelling "fileID", which differs from the "fileId"
                                // used for MusicPlayer.
                                intent.putExtra("fileID", id);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            } else {
                                String message = context.getResources().getString(R.string.not_music);
                                Toast.makeText(context, message, Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @Override
    public int getItemCount() {
        // Includes the inserted ad rows, not only content items.
        return jarr.length();
    }

    /**
     * A null, empty or already seen id is ignored without notifying the view.
     */
    public void add(JSONObject item, String id) {
        try {
            if (id != null && !id.isEmpty() && !listid.contains(id)) {
                int size = jarr.length();
                jarr.put(item);
                // The old length is the index of the just appended item.
                notifyItemInserted(size);
                listid.add(id);
                // The check counts ad rows too: after 10 items an ad goes to index 10, then 9 more
                // items bring the length to 20 and an ad goes to index 20, so ads occupy every
                // tenth row.
                if (jarr.length() % 10 == 0) {
                    JSONObject values = new JSONObject();
                    values.put("id", "ads");
                    size = jarr.length();
                    jarr.put(values);
                    notifyItemInserted(size);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    @SuppressWarnings("CanBeFinal")
    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ads;
        private final LinearLayout content;
        private final ImageView thumb;
        private final ImageView play;
        private final TextView title;
        private final TextView info;

        private ViewHolder(View itemView) {
            super(itemView);
            ads = itemView.findViewById(R.id.ads);
            content = itemView.findViewById(R.id.content);
            thumb = itemView.findViewById(R.id.thumb);
            play = itemView.findViewById(R.id.play);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            // Raises the thumbnail and then the play icon above their siblings, so the icon is
            // drawn over the thumbnail.
            thumb.bringToFront();
            play.bringToFront();
        }
    }
}
