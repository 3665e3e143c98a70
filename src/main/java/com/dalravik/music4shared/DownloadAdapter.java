/*
 * Shows the download records from DownloadDB in a RecyclerView and keeps their state and percent
 * current from download broadcasts. The constructor loads the list once, registers a receiver on
 * the context for the start, update, stop and finish actions, and passes that receiver to
 * Download. Each broadcast stores a "state-percent" string per file id in mapUpdate and rebinds
 * that row, and binding lays the stored update over the database values. Tapping a row may show an
 * interstitial; otherwise it opens DownloadDialog, whose delete callback removes the row from both
 * the database and the list.
 */
package com.dalravik.music4shared;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.annotation.NonNull;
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

import org.apache.commons.lang3.StringUtils;

public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    private final AdSakti adSakti;
    private final Context context;
    private final ColorGen colorGen;
    private final DownloadDB downloadDB;
    private final FileUtils fileUtils;
    private final SmartUtils smartUtils;
    /**
     * In-memory copy of the database rows; binding writes updated states back into these maps, and
     * remove deletes from it by position.
     */
    private final ArrayList<HashMap<String, String>> dlList;
    /**
     * Latest broadcast per file id, kept for the adapter's lifetime so a row bound later still
     * shows its last known progress.
     */
    private final HashMap<String, String> mapUpdate;

    public DownloadAdapter(Context ctx, DownloadDB dlDB, AdSakti adSakti, Download download) {
        this.context = ctx;
        this.downloadDB = dlDB;
        this.adSakti = adSakti;

        fileUtils = new FileUtils(ctx);
        smartUtils = new SmartUtils(ctx);

        dlList = dlDB.downloadList();
        mapUpdate = new HashMap<>();
        initBroadcastReceiver();

        colorGen = ColorGen.MATERIAL;

        if (broadcastReceiver != null) {
            download.setBroadcastReceiver(broadcastReceiver);
        }

    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_download, parent, false);
        return new ViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull final ViewHolder holder, int position) {

        // Uses the holder's layout position rather than the position argument to pick the row.
        final int pos = holder.getLayoutPosition();
        final HashMap<String, String> dlMap = dlList.get(pos);

        final String fileId = dlMap.get("fileId");
        final String fileName = dlMap.get("fileName");
        // Needs a numeric size string; anything else makes parseLong throw NumberFormatException.
        long size = Long.parseLong(dlMap.get("size"));

        final String thumb = dlMap.get("thumb");
        String state = dlMap.get("state");

        holder.title.setText(fileName);
        holder.state.setText(state);
        holder.size.setText(smartUtils.fileSize(size));

        int randomColor = colorGen.getRandomColor();
        // Placeholder: an 86 by 86 rounded rectangle with no text and a random material colour,
        // used whenever no thumbnail is loaded, so its colour can change on each rebind.
        TextDraw centerCrop = TextDraw.builder().beginConfig().width(86).height(86).fontSize(18).endConfig().buildRoundRect("", randomColor, 10);

        if (StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH)) {

            holder.percent.setText("100%");

            // Only finished downloads with a thumbnail load it through Glide; a load that Glide
            // rejects with IllegalArgumentException falls back to the placeholder.
            if (thumb != null && !thumb.isEmpty()) {
                try {
                    RequestOptions requestOptions = new RequestOptions()
                            .override(86, 86)
                            .placeholder(centerCrop)
                            .centerCrop()
                            .diskCacheStrategy(DiskCacheStrategy.ALL);
                    Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);
                } catch (IllegalArgumentException e) {
                    holder.thumb.setImageDrawable(centerCrop);
                }
            } else {
                holder.thumb.setImageDrawable(centerCrop);
            }

        } else {
            // Unfinished rows start at 0%; a stored broadcast update below replaces this.
            holder.percent.setText("0%");
            holder.thumb.setImageDrawable(centerCrop);
        }

        if (mapUpdate.containsKey(fileId)) {
            // Stored as "state-percent"
            String update = mapUpdate.get(fileId);
            // For example "X-42" gives state "X" and percent "42", shown as 42%.
            String[] split = update.split("-");
            String updateState = split[0];
            String updatePercent = split[1];

            // Writing the state back into the row map means the DownloadDialog opened from this
            // row, which receives dlMap, sees the broadcast state.
            dlMap.put("state", updateState);
            holder.state.setText(updateState);
            holder.percent.setText(updatePercent + "%");

            if (StringUtils.equals(updateState, DownloadServices.DOWNLOAD_FINISH)) {
                if (thumb != null && !thumb.isEmpty()) {
                    try {
                        RequestOptions requestOptions = new RequestOptions()
                                .override(86, 86)
                                .placeholder(centerCrop)
                                .centerCrop()
                                .diskCacheStrategy(DiskCacheStrategy.ALL);
                        Glide.with(context).load(thumb).apply(requestOptions).into(holder.thumb);
                    } catch (IllegalArgumentException e) {
                        holder.thumb.setImageDrawable(centerCrop);
                    }
                } else {
                    holder.thumb.setImageDrawable(centerCrop);
                }
            }
        }

        holder.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A shown interstitial consumes the tap; the dialog opens only when
                // showInterstitial returns false.
                if (!adSakti.showInterstitial()) {
                    DownloadDialog dialog = new DownloadDialog(context, dlMap, downloadDB, adSakti, fileUtils);
                    dialog.onDelete(new DownloadDialog.DeleteListener() {
                        @Override
                        public void onDelete() {
                            // The row's position now: rows below an earlier removal have moved up.
                            remove(fileId, holder.getAdapterPosition());
                        }
                    });
                    dialog.show();
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return dlList.size();
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The filter admits only the four download actions, so any non-null action is handled
            // as a progress update; a missing percent extra counts as 0.
            if (intent != null) {
                final String action = intent.getAction();
                if (action != null) {
                    String fileID = intent.getStringExtra("fileID");
                    String state = intent.getStringExtra("state");
                    int percent = intent.getIntExtra("percent", 0);
                    mapUpdate.put(fileID, (state + "-" + percent));
                    updateProgress(fileID);
                }
            }
        }
    };

    private void initBroadcastReceiver() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(DownloadServices.DOWNLOAD_UPDATE);
        filter.addAction(DownloadServices.DOWNLOAD_STOP);
        filter.addAction(DownloadServices.DOWNLOAD_START);
        filter.addAction(DownloadServices.DOWNLOAD_FINISH);
        context.registerReceiver(broadcastReceiver, filter);
    }

    /**
     * A linear scan that matches the value against every field of a row, not only fileId; returns
     * the first matching index or -1.
     */
    private int getIndexOfValue(String value) {
        int i = 0;
        for (HashMap<String, String> item : dlList) {
            if (item.containsValue(value)) {
                return i;
            }
            i++;
        }
        return -1;
    }

    private void updateProgress(String fileId) {
        int index = getIndexOfValue(fileId);
        // Updates for ids not in the list are still stored in mapUpdate but cause no refresh.
        if (index != -1) {
            notifyItemChanged(index);
        }
    }

    private void remove(String id, int pos) {
        // The database row is deleted before the list entry; an out-of-range position leaves
        // dlList unchanged and the exception is only printed.
        downloadDB.delete(id);

        try {
            dlList.remove(pos);
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        }

        // An empty list or removal of the first row triggers a full refresh; other removals use
        // the single-row removal notification.
        if (getItemCount() == 0 || pos == 0) {
            notifyDataSetChanged();
        } else {
            notifyItemRemoved(pos);
        }
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView size;
        private final TextView state;
        private final TextView title;
        private final ImageView thumb;
        private final TextView percent;
        private final CardView cardView;

        private ViewHolder(View v) {
            super(v);
            cardView = v.findViewById(R.id.cardView);
            thumb = v.findViewById(R.id.thumb);
            title = v.findViewById(R.id.title);
            percent = v.findViewById(R.id.percent);
            state = v.findViewById(R.id.state);
            size = v.findViewById(R.id.size);
        }
    }

}
