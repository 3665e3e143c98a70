/*
 * Shows a growing list of file results held as JSONObjects in one JSONArray, with an ad row
 * inserted each time the array length reaches a multiple of ten. add appends a result only if its
 * fileId is new, records seen ids in listid, and notifies the RecyclerView for each inserted row.
 * onBindViewHolder switches each row between the ad container and a content view with the file
 * name, size and metadata lines, plus a Glide thumbnail or a coloured placeholder. Taps call
 * showInterstitial first and act only when it returns false: files with an mp3 extension open
 * MusicPlayer from the thumbnail or ViewMusic from the row, and other files show a not-music
 * toast.
 */
package com.dalravik.music4shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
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

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MusicAdapter extends RecyclerView.Adapter<MusicAdapter.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;

    private final JUtil jUtil;
    private final SmartUtils smartUtils;
    /**
     * Holds the fileIds already added; ad rows never enter it, so only real results are checked
     * for duplicates.
     */
    private final ArrayList<String> listid;
    /**
     * Holds result objects and ad marker objects, whose fileId is the string ads; adapter
     * positions index straight into it.
     */
    private final JSONArray jarr;

    private final ColorGen colorGen;
    /**
     * Null when the context is not an Activity, in which case the slide transition is skipped.
     */
    private Activity activity;

    public MusicAdapter(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;

        jUtil = new JUtil();
        smartUtils = new SmartUtils(context);
        listid = new ArrayList<>();
        jarr = new JSONArray();

        colorGen = ColorGen.MATERIAL;

        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_music, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {

        try {

            // A JSONException during the bind, such as a row without fileId, is only logged, and
            // the recycled holder keeps whatever it showed before.
            final JSONObject jobj = jarr.getJSONObject(position);

            final String fileId = jobj.getString("fileId");
            // Marker rows created by add carry fileId ads and get a banner instead of content.
            if (StringUtils.equals(fileId, "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                // The banner is requested again every time this row is bound.
                adSakti.fbBanner50(holder.ads);

            } else {

                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);
                // The play icon is reset to hidden on every bind because holders are recycled;
                // only the placeholder paths show it again.
                holder.play.setVisibility(View.GONE);

                // These start empty, so a missing key leaves an empty title, no extension and no
                // info lines.
                String thumbnailUrl = "";
                String info = "";
                String fileName = "";
                String extension = "";
                if (jUtil.has(jobj, "fileName")) {

                    fileName = jobj.getString("fileName");
                    holder.title.setText(fileName);

                    // FilenameUtils takes the text after the last dot, so song.MP3 gives MP3, and
                    // a name with no dot gives an empty string, which leaves extension empty.
                    String ext = FilenameUtils.getExtension(fileName);
                    if (ext != null && !ext.isEmpty()) {
                        extension = ext;
                    }

                } else {
                    holder.title.setText("");
                }

                // Copied into final locals so the click listeners can capture them.
                final String finalFileName = fileName;

                final String finalExt = extension;

                int color = colorGen.getRandomColor();
                // 42 * 2.05 = 86.1, cast down to 86 pixels per side, matching the Glide override
                // below.
                final TextDraw textDrawable = TextDraw.builder().beginConfig().width((int) (42 * 2.05)).height((int) (42 * 2.05)).endConfig().buildRoundRect("", color, 10);

                if (jUtil.has(jobj, "thumbnailUrl")) {
                    thumbnailUrl = jobj.getString("thumbnailUrl");
                    try {
                        RequestOptions options = new RequestOptions().override((int) (42 * 2.05), (int) (42 * 2.05)).centerCrop().placeholder(textDrawable).diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(context).load(thumbnailUrl).apply(options).into(holder.thumb);
                    } catch (IllegalArgumentException e) {
                        holder.thumb.setImageDrawable(textDrawable);
                        holder.play.setVisibility(View.VISIBLE);
                    }
                } else {
                    holder.play.setVisibility(View.VISIBLE);
                    // Cancels any Glide load still pending for this recycled ImageView, so an
                    // older row's image cannot land over the placeholder.
                    Glide.with(context).clear(holder.thumb);
                    holder.thumb.setImageDrawable(textDrawable);
                }

                final String finalThumbnailUrl = thumbnailUrl;

                // Each present field adds one line; the byte count is formatted by
                // SmartUtils.fileSize.
                if (jUtil.has(jobj, "fileSize")) {
                    info += "Size : " + smartUtils.fileSize(jobj.getLong("fileSize")) + "\n";
                }

                if (jUtil.has(jobj, "metaInfo")) {
                    JSONObject metaInfo = jobj.getJSONObject("metaInfo");
                    if (jUtil.has(metaInfo, "bitRate")) {
                        // The value is appended as given with a kbps suffix, so 320 becomes
                        // BitRate : 320kbps.
                        info += "BitRate : " + metaInfo.getString("bitRate") + "kbps\n";
                    }
                    if (jUtil.has(metaInfo, "duration")) {
                        info += "Duration : " + metaInfo.getString("duration") + "\n";
                    }
                    if (jUtil.has(metaInfo, "year")) {
                        // Only the year line has no trailing newline, so when year is absent the
                        // text ends with a line break.
                        info += "Year : " + metaInfo.getString("year");
                    }
                }
                holder.info.setText(info);

                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            // The comparison ignores case, so mp3 and MP3 both pass; a missing
                            // fileName leaves finalExt empty and shows the toast.
                            if (StringUtils.equalsIgnoreCase(finalExt, "mp3")) {
                                Intent intent = new Intent(context, MusicPlayer.class);
                                // MusicPlayer gets fileId, title and thumbnailUrl here, while
                                // MainPlaylistAdapter starts it with playlistId instead.
                                intent.putExtra("fileId", fileId);
                                intent.putExtra("title", finalFileName);
                                intent.putExtra("thumbnailUrl", finalThumbnailUrl);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.not_music), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });

                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (!adSakti.showInterstitial()) {
                            if (StringUtils.equalsIgnoreCase(finalExt, "mp3")) {
                                Intent intent = new Intent(context, ViewMusic.class);
                                // The extra key is fileID with a capital D, spelled differently
                                // from the fileId key given to MusicPlayer; ViewMusic must read
                                // this spelling.
                                intent.putExtra("fileID", fileId);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            } else {
                                Toast.makeText(context, context.getResources().getString(R.string.not_music), Toast.LENGTH_LONG).show();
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
        // Includes ad rows, since they live in the same array.
        return jarr.length();
    }

    /**
     * The fileId argument is used only for the duplicate check; the bound row reads its id from
     * data's own fileId key.
     */
    public void add(JSONObject data, String fileId) {
        try {

            // Null, empty or already seen ids are dropped silently, with no notification.
            if (fileId == null || fileId.isEmpty() || listid.contains(fileId)) {
                return;
            }

            // The insert position is the length taken before put, i.e. the new last index.
            int index = jarr.length();
            jarr.put(data);

            notifyItemInserted(index);

            listid.add(fileId);
            // The length counts earlier ad rows too: after 10 results an ad lands at index 10,
            // making 11, and the next ad comes when the length hits 20, after 9 more results, so
            // ads follow results 10, 19, 28 and so on.
            if (jarr.length() % 10 == 0) {
                JSONObject ads = new JSONObject();
                ads.put("fileId", "ads");
                int adsIndex = jarr.length();
                jarr.put(ads);
                notifyItemInserted(adsIndex);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final LinearLayout ads, content;
        private final ImageView thumb, play;
        private final TextView title, info;

        private ViewHolder(View v) {
            super(v);

            ads = v.findViewById(R.id.ads);
            content = v.findViewById(R.id.content);
            thumb = v.findViewById(R.id.thumb);
            play = v.findViewById(R.id.play);
            title = v.findViewById(R.id.title);
            info = v.findViewById(R.id.info);

            // thumb is raised first and play second, so play ends above thumb.
            thumb.bringToFront();
            play.bringToFront();
        }

    }

}
