/*
 * Binds each saved playlist from MainPlayListDB to a card showing its title, a song count taken
 * from PlaylistDB, and either a Glide-loaded thumbnail or a coloured rounded placeholder. The list
 * of maps is read in the constructor and replaced wholesale by refresh, which the edit and delete
 * menu actions and the hosting screen call after changes. Taps on the card, thumbnail and more
 * button each call showInterstitial first and act only when it returns false. The card opens
 * Playlist, the thumbnail opens MusicPlayer when the playlist has songs, and the more button opens
 * an edit/delete popup.
 */
package com.dalravik.music4shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.support.v7.widget.CardView;
import android.support.v7.widget.PopupMenu;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class MainPlaylistAdapter extends RecyclerView.Adapter<MainPlaylistAdapter.ViewHolder> {

    private final Context context;
    private final AdSakti adSakti;
    private final PlaylistDB playlistDB;
    private final Resources resources;
    private final MainPlayListDB mainPlayListDB;
    /**
     * Each map is read by the keys id, title and thumb; id must parse as an int because
     * onBindViewHolder passes it to Integer.parseInt.
     */
    private ArrayList<HashMap<String, String>> list;

    private final ColorGen colorGen;
    /**
     * Null when the context is not an Activity; screens still launch then, but the slide
     * transition is skipped.
     */
    private Activity activity;

    public MainPlaylistAdapter(Context context, AdSakti adSakti, MainPlayListDB mainPlayListDB) {
        this.context = context;
        this.adSakti = adSakti;
        this.mainPlayListDB = mainPlayListDB;
        this.resources = context.getResources();
        this.playlistDB = new PlaylistDB(context);
        this.list = mainPlayListDB.list();
        this.colorGen = ColorGen.MATERIAL;
        // A failed cast only logs, leaving activity null instead of aborting construction.
        try {
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_main_playlist, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        HashMap<String, String> map = list.get(position);
        final String id = map.get("id");
        final String title = map.get("title");
        // The map must hold a thumb value because isEmpty is called on it below; an empty string
        // selects the placeholder path.
        final String thumb = map.get("thumb");

        holder.title.setText(title);

        // Queries PlaylistDB on every bind; the count is both displayed and used to gate the
        // thumbnail tap.
        int total = playlistDB.count(Integer.parseInt(id));
        holder.count.setText(resources.getString(R.string.main_playlist_count, String.valueOf(total)));

        // A new random colour is drawn on each bind, so a placeholder can change colour when its
        // row is rebound.
        int color = colorGen.getRandomColor();
        // 42 * 2.05 = 86.1, cast down to 86 pixels for both sides; the empty text gives a plain
        // rounded square with corner value 10.
        final TextDraw textDrawable = TextDraw.builder().beginConfig().width((int) (42 * 2.05)).height((int) (42 * 2.05)).endConfig().buildRoundRect("", color, 10);

        if (!thumb.isEmpty()) {
            try {
                // The play icon is hidden first and comes back only if Glide throws.
                holder.play.setVisibility(View.GONE);
                // Uses the same 86-pixel size as the placeholder, which shows while loading;
                // DiskCacheStrategy.ALL caches both the source and the resized image.
                RequestOptions options = new RequestOptions().override((int) (42 * 2.05), (int) (42 * 2.05)).centerCrop().placeholder(textDrawable).diskCacheStrategy(DiskCacheStrategy.ALL);
                Glide.with(context).load(thumb).apply(options).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                holder.thumb.setImageDrawable(textDrawable);
                holder.play.setVisibility(View.VISIBLE);
            }
        } else {
            holder.play.setVisibility(View.VISIBLE);
            holder.thumb.setImageDrawable(textDrawable);
        }

        // A new PopupMenu is built on every bind and captured by this row's listeners, so its
        // actions always use this row's id.
        final PopupMenu popupMenu = new PopupMenu(context, holder.more);
        popupMenu.getMenuInflater().inflate(R.menu.popup_main_playlist, popupMenu.getMenu());
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                int itemId = item.getItemId();
                switch (itemId) {
                    case R.id.edit:
                        DialogPlaylist dialogPlaylist = new DialogPlaylist(context, Integer.parseInt(id));
                        dialogPlaylist.DialogListener(new DialogPlaylist.DialogListener() {
                            @Override
                            public void onSave() {
                                refresh();
                            }
                        });
                        dialogPlaylist.show();
                        break;
                    case R.id.delete:
                        // Removes the playlist entry and then its songs in PlaylistDB, both keyed
                        // by the same id, before reloading the list.
                        mainPlayListDB.delete(String.valueOf(id));
                        playlistDB.deletePlaylist(id);
                        refresh();
                        break;
                }
                // Returns true for every menu click, including ids not matched above.
                return true;
            }
        });

        holder.more.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When showInterstitial returns true the popup stays closed and this press does
                // nothing more.
                if (!adSakti.showInterstitial()) {
                    popupMenu.show();
                }
            }
        });

        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    // total is captured at bind time, so an empty playlist ignores thumbnail taps
                    // until the row is rebound after songs are added.
                    if (total > 0) {
                        Intent intent = new Intent(context, MusicPlayer.class);
                        // The id travels as a String extra under playlistId, the same key the card
                        // tap gives Playlist.
                        intent.putExtra("playlistId", id);
                        context.startActivity(intent);
                        if (activity != null) {
                            activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                        }
                    }
                }
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!adSakti.showInterstitial()) {
                    // Unlike the thumbnail, the card opens Playlist even when the count is zero.
                    Intent intent = new Intent(context, Playlist.class);
                    intent.putExtra("playlistId", id);
                    context.startActivity(intent);
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            }
        });

    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void refresh() {
        // Replaces the list with a fresh read and redraws every row, with no per-item change
        // events.
        list = mainPlayListDB.list();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumb, more, play;
        private final TextView title, count;
        private final CardView cardView;

        private ViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cardView);
            thumb = v.findViewById(R.id.thumb);
            title = v.findViewById(R.id.title);
            count = v.findViewById(R.id.count);
            play = v.findViewById(R.id.play);
            more = v.findViewById(R.id.more);
            // bringToFront moves more and then thumb to the end of their parent's child order, so
            // both draw above siblings and thumb ends on top.
            more.bringToFront();
            thumb.bringToFront();
        }

    }

}
