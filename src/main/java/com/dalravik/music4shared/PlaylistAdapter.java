/*
 * Binds the rows of one playlist from PlaylistDB into cards in a RecyclerView. The constructor
 * loads the rows once into list, and refresh reloads them and redraws everything after a delete.
 * Each row map provides fileID, title and thumb. Tapping the thumbnail opens MusicPlayer for that
 * track, tapping the card opens ViewMusic, and both first go through adSakti.showInterstitial().
 * The delete icon removes the row from this playlist without any ad check.
 */
package com.dalravik.music4shared;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.request.RequestOptions;

import java.util.ArrayList;
import java.util.HashMap;

public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    /**
     * Source of a fresh random colour each time a row is bound.
     */
    private final ColorGen colorGen;
    private final Context context;
    private final AdSakti adSakti;
    private final PlaylistDB playlistDB;
    private final String playlistId;
    /**
     * Snapshot of the playlist rows; it is not final because refresh swaps in a new list.
     */
    private ArrayList<HashMap<String, String>> list;
    /**
     * Stays null when the context is not an Activity; it is used only for the slide transitions.
     */
    private Activity activity;

    public PlaylistAdapter(Context context, AdSakti adSakti, PlaylistDB playlistDB, String playlistId) {

        this.context = context;
        this.adSakti = adSakti;
        this.playlistDB = playlistDB;
        this.playlistId = playlistId;
        // playlistId must be a decimal integer string, or parseInt throws here and the adapter is
        // never built.
        list = this.playlistDB.list(Integer.parseInt(playlistId));

        colorGen = ColorGen.MATERIAL;
        try {
            // A failed cast is only logged, which leaves activity null, and the click handlers
            // then skip the animation.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }

    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
        // attachToRoot is false because RecyclerView attaches the item view itself.
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.adapter_playlist, viewGroup, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {

        // Positions match the order of list, which is the order PlaylistDB.list returned.
        HashMap<String, String> m = list.get(position);
        final String fileID = m.get("fileID");
        final String title = m.get("title");
        final String thumb = m.get("thumb");

        holder.title.setText(title);
        // The second line shows the raw fileID.
        holder.info.setText(fileID);

        // Picked again on every bind, so a row scrolled off and back can get a different
        // placeholder colour.
        int color = colorGen.getRandomColor();
        // An 86x86 rounded rectangle with empty text and corner value 10, used as the Glide
        // placeholder and as the fallback image.
        TextDraw drawable = TextDraw.builder()
                .beginConfig()
                .width(86)
                .height(86)
                .endConfig()
                .buildRoundRect("", color, 10);

        // thumb must be non-null here; an empty string means the row has no image.
        if (!thumb.isEmpty()) {
            try {
                // The play overlay is hidden while a real thumbnail is loaded and shown whenever
                // the flat placeholder is all there is.
                holder.play.setVisibility(View.GONE);

                // The 86x86 override matches the placeholder size, so the cell does not resize
                // when the image arrives.
                RequestOptions options = new RequestOptions()
                        .override(86, 86)
                        .centerCrop()
                        .placeholder(drawable)
                        .diskCacheStrategy(DiskCacheStrategy.ALL);

                Glide.with(context).load(thumb).apply(options).into(holder.thumb);
            } catch (IllegalArgumentException e) {
                // Fallback when Glide rejects the load synchronously: flat placeholder plus the
                // play overlay, the same as the no-thumb branch.
                holder.thumb.setImageDrawable(drawable);
                holder.play.setVisibility(View.VISIBLE);
            }
        } else {
            holder.play.setVisibility(View.VISIBLE);
            holder.thumb.setImageDrawable(drawable);
        }

        // Listeners are set again on every bind, because a recycled holder must not keep the
        // previous row's fileID, title or thumb.
        holder.thumb.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!adSakti.showInterstitial()) {
                    Intent intent = new Intent(context, MusicPlayer.class);
                    // MusicPlayer receives a single track here through the fileId, thumbnailUrl
                    // and title extras.
                    intent.putExtra("fileId", fileID);
                    intent.putExtra("thumbnailUrl", thumb);
                    intent.putExtra("title", title);
                    context.startActivity(intent);
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            }
        });

        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only this playlist loses the track.
                playlistDB.delete(fileID, Integer.parseInt(playlistId));
                // Reloads the whole playlist from the database instead of removing one position,
                // so every row is rebound and gets new colours.
                refresh();
            }
        });

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!adSakti.showInterstitial()) {
                    Intent intent = new Intent(context, ViewMusic.class);
                    // ViewMusic receives its key as "fileID", spelled differently from the
                    // "fileId" extra sent to MusicPlayer.
                    intent.putExtra("fileID", fileID);
                    context.startActivity(intent);
                    if (activity != null) {
                        activity.overridePendingTransition(R.anim.slide_from_right, R.anim.slide_to_left);
                    }
                }
            }
        });

    }

    /*
     * Get item count
     * */

    @Override
    public int getItemCount() {
        // Size of the current snapshot; it changes only when refresh replaces list.
        return list.size();
    }

    /*
     *
     * View Holder
     * */

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final ImageView thumb;
        private final TextView title;
        private final TextView info;
        private final ImageView play;
        private final ImageView delete;
        private final CardView cardView;

        /**
         * Private, so holders come only from onCreateViewHolder; all view lookups happen once
         * here, not on each bind.
         */
        private ViewHolder(View itemView) {
            super(itemView);

            cardView = itemView.findViewById(R.id.cardView);
            thumb = itemView.findViewById(R.id.thumb);
            title = itemView.findViewById(R.id.title);
            info = itemView.findViewById(R.id.info);
            play = itemView.findViewById(R.id.play);
            delete = itemView.findViewById(R.id.delete);

            // bringToFront moves each view to the top of its own parent's drawing order, so thumb,
            // raised last, ends above delete if they share a parent.
            delete.bringToFront();
            thumb.bringToFront();
        }

    }

    /**
     * Must run on the UI thread, since it swaps the backing list and calls notifyDataSetChanged.
     */
    public void refresh() {
        list = playlistDB.list(Integer.parseInt(playlistId));
        notifyDataSetChanged();
    }

}
