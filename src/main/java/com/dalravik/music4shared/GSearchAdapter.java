/*
 * Feeds a RecyclerView with web search results stored as JSON objects, mixing in ad rows and
 * routing taps to player, file or folder screens. Callers append results through add, which skips
 * ids already seen and puts an ad marker into the shared JSON array at every tenth position.
 * getItemCount and onBindViewHolder read that same array. Binding picks the ad or content section
 * per row, loads a thumbnail with Glide or falls back to a colored tile, and sets click listeners
 * that parse the result URL with audioId and folder to decide where to go.
 */
package com.dalravik.music4shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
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

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GSearchAdapter extends RecyclerView.Adapter<GSearchAdapter.ViewHolder> {

    private final Context context;
    /**
     * Supplies the banner placed in ad rows and gates every tap: navigation runs only when
     * showInterstitial returns false.
     */
    private final AdSakti adSakti;
    private final JUtil jUtil;
    /**
     * Ids already accepted by add; ad markers are never recorded here, so only result ids are
     * deduplicated.
     */
    private final ArrayList<String> listid;
    /**
     * Backing list for every row, results and ad markers alike, in display order; positions passed
     * to notifyItemInserted are indexes into it.
     */
    private final JSONArray jarr;
    private final ColorGen colorGen;
    /**
     * Stays null when the context is not an Activity, and the click handlers then skip the slide
     * transition.
     */
    private Activity activity;

    public GSearchAdapter(Context context, AdSakti adSakti) {
        this.context = context;
        this.adSakti = adSakti;

        jUtil = new JUtil();
        listid = new ArrayList<>();
        jarr = new JSONArray();

        colorGen = ColorGen.MATERIAL;

        // A non-Activity context is tolerated: the cast failure is logged and activity keeps its
        // null default.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Every row, ad or result, uses one layout; onBindViewHolder toggles its ads and content
        // sections instead of using view types.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.adapter_music, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, final int position) {
        try {
            // Each stored object must carry an id key: getString throws for a missing one, and the
            // catch at the end abandons binding, leaving the holder with whatever it showed
            // before.
            JSONObject jsonObject = jarr.getJSONObject(position);

            // Ad markers built by add are the only objects here whose id is expected to be exactly
            // ads.
            if (StringUtils.equals(jsonObject.getString("id"), "ads")) {
                holder.ads.setVisibility(View.VISIBLE);
                holder.content.setVisibility(View.GONE);
                adSakti.fbBanner50(holder.ads);
            } else {
                holder.ads.setVisibility(View.GONE);
                holder.content.setVisibility(View.VISIBLE);

                // Holders are recycled, so the play badge is hidden again on every bind and shown
                // below only when the tile fallback is used for an audio URL.
                holder.play.setVisibility(View.GONE);
                holder.thumb.setClickable(false);

                final String unescapedUrl = jsonObject.getString("unescapedUrl");
                final String titleNoFormatting = jsonObject.getString("titleNoFormatting");

                holder.title.setText(titleNoFormatting);
                holder.info.setText(unescapedUrl);

                boolean isAudio = isAudio(unescapedUrl);

                // Walks richSnippet, then cseImage, then src; JUtil.has stops the walk at any
                // absent, null or empty level, leaving the empty string.
                String cseImage = "";
                if (jUtil.has(jsonObject, "richSnippet")) {
                    JSONObject richSnippet = jsonObject.getJSONObject("richSnippet");
                    if (jUtil.has(richSnippet, "cseImage")) {
                        JSONObject jsonObject_cseImage = richSnippet.getJSONObject("cseImage");
                        if (jUtil.has(jsonObject_cseImage, "src")) {
                            cseImage = jsonObject_cseImage.getString("src");
                            // Generic placeholder artwork from the host's static server or the
                            // default cover files counts as no image, so the row gets the colored
                            // tile instead.
                            if (StringUtils.containsIgnoreCase(cseImage, "static.4shared.com")
                                    || StringUtils.containsIgnoreCase(cseImage, "general.png")
                                    || StringUtils.containsIgnoreCase(cseImage, "no-cover-d1-music.png")) {
                                cseImage = "";
                            }
                        }
                    }
                }

                // The tile is 86 by 86 to match the Glide override below, with an empty label, a
                // random color from colorGen and corner value 10; it serves both as the Glide
                // placeholder and as the final image when no URL remains.
                int thumbRandomColor = colorGen.getRandomColor();
                TextDraw textDrawable = TextDraw.builder()
                        .beginConfig()
                        .width(86).height(86)
                        .endConfig()
                        .buildRoundRect("", thumbRandomColor, 10);

                // With a usable URL the play badge stays hidden even for audio; it appears only
                // when the tile is shown as the final image.
                if (cseImage != null && !cseImage.isEmpty()) {
                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .override(86, 86)
                                .centerCrop()
                                .placeholder(textDrawable)
                                .diskCacheStrategy(DiskCacheStrategy.ALL);

                        Glide.with(context)
                                .load(cseImage)
                                .apply(requestOptions)
                                .into(holder.thumb);

                    } catch (IllegalArgumentException e) {
                        // If Glide rejects the request with IllegalArgumentException, the row
                        // falls back to the tile just like the no-image branch.
                        holder.thumb.setImageDrawable(textDrawable);
                        if (isAudio) holder.play.setVisibility(View.VISIBLE);
                    }
                } else {
                    // A pending load of the row this holder showed before must not land here.
                    Glide.with(context).clear(holder.thumb);
                    holder.thumb.setImageDrawable(textDrawable);
                    if (isAudio) holder.play.setVisibility(View.VISIBLE);
                }

                holder.content.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (!adSakti.showInterstitial()) {
                            String audioId = audioId(unescapedUrl);
                            String folderId = folder(unescapedUrl);

                            if (audioId != null && !audioId.isEmpty()) {
                                Intent intent = new Intent(context, ViewMusic.class);
                                intent.putExtra("fileID", audioId);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
                            } else if (folderId != null && !folderId.isEmpty()) {
                                Intent intent = new Intent(context, Folder.class);
                                intent.putExtra("folderID", folderId);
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

                // Copied into an effectively final local so the anonymous listener can capture it;
                // it may be empty, in which case MusicPlayer receives an empty thumbnailUrl.
                final String finalCseImage = cseImage;
                holder.thumb.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Unlike the row tap, the thumbnail opens MusicPlayer directly and does
                        // nothing for URLs without an audio id.
                        if (!adSakti.showInterstitial()) {
                            String audioId = audioId(unescapedUrl);
                            if (audioId != null && !audioId.isEmpty()) {
                                Intent intent = new Intent(context, MusicPlayer.class);
                                intent.putExtra("fileId", audioId);
                                intent.putExtra("title", titleNoFormatting);
                                intent.putExtra("thumbnailUrl", finalCseImage);
                                context.startActivity(intent);
                                if (activity != null) {
                                    activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                                }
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
        // Counts ad markers too, since they live in the same array as results.
        return jarr.length();
    }

    /**
     * Null, empty and already-seen ids are ignored. After each accepted result, a length that is a
     * multiple of 10 adds an ad marker at that index: ten results fill 0 to 9 and the marker takes
     * 10, then nine more reach length 20 and the next marker takes 20, so ads sit at positions 10,
     * 20, 30 and so on.
     */
    public void add(JSONObject jsonObject, String id) {
        try {
            if (id != null && !id.isEmpty() && !listid.contains(id)) {
                // Read before put, so it is exactly the index the new object will occupy.
                int positionStart = jarr.length();
                jarr.put(jsonObject);
                notifyItemInserted(positionStart);
                listid.add(id);

                if (jarr.length() % 10 == 0) {
                    JSONObject jObject = new JSONObject();
                    jObject.put("id", "ads");
                    positionStart = jarr.length();
                    jarr.put(jObject);
                    notifyItemInserted(positionStart);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same substring test as the first check in audioId, used only to decide whether the play
     * badge appears on the fallback tile.
     */
    private boolean isAudio(String unescapedUrl) {
        return StringUtils.containsIgnoreCase(unescapedUrl, "4shared.com/music/")
                || StringUtils.containsIgnoreCase(unescapedUrl, "4shared.com/mp3/");
    }

    /**
     * Besides the substring test, the parsed host must contain the same domain and the path needs
     * at least two segments; splitting /mp3/AbC/x.html on slashes gives an empty first element, so
     * index 2 is AbC, while a path of only /mp3 yields null.
     */
    private String audioId(String unescapedUrl) {
        if (StringUtils.containsIgnoreCase(unescapedUrl, "4shared.com/music/")
                || StringUtils.containsIgnoreCase(unescapedUrl, "4shared.com/mp3/")) {
            Uri uri = Uri.parse(unescapedUrl);

            if (uri != null) {
                if (StringUtils.contains(uri.getHost(), "4shared.com")) {
                    if (uri.getPath() != null && !uri.getPath().isEmpty()) {
                        if (StringUtils.contains(uri.getPath(), "/")) {
                            String[] split = uri.getPath().split("/");
                            if (split.length > 2) {
                                return split[2];
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Returns the segment after a folder-like first segment, matched case-insensitively against
     * folder, minifolder, all-images, playlist and dir; /playlist/Q1 gives Q1, while /playlist
     * alone or /file/Q1 gives null, and a null host fails the contains check.
     */
    private String folder(String unescapedUrl) {
        Uri uri = Uri.parse(unescapedUrl);

        if (uri != null) {
            if (StringUtils.contains(uri.getHost(), "4shared.com")) {
                if (uri.getPath() != null && !uri.getPath().isEmpty()) {
                    if (StringUtils.contains(uri.getPath(), "/")) {
                        String[] split = uri.getPath().split("/");
                        if (split.length > 2) {
                            if (StringUtils.equalsIgnoreCase(split[1], "folder")
                                    || StringUtils.equalsIgnoreCase(split[1], "minifolder")
                                    || StringUtils.equalsIgnoreCase(split[1], "all-images")
                                    || StringUtils.equalsIgnoreCase(split[1], "playlist")
                                    || StringUtils.equalsIgnoreCase(split[1], "dir")) {
                                return split[2];
                            }
                        }
                    }
                }
            }
        }

        return null;
    }

    /**
     * Holds the views of adapter_music; the fields are private but the enclosing adapter reads
     * them directly.
     */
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

            // play is raised after thumb so that, among its siblings, it ends up drawn above the
            // thumbnail.
            thumb.bringToFront();
            play.bringToFront();
        }
    }
}
