package com.dalravik.music4shared;

import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The playlists of DialogSelectPlaylist. A tap hands the playlist's id to the listener and closes
 * the dialog.
 */
public class SelectPlaylistAdapter extends RecyclerView.Adapter<SelectPlaylistAdapter.ViewHolder> {

    private final MainPlayListDB mainPlayListDB;
    private final DialogSelectPlaylist.SelectListener selectListener;
    private final Dialog dialog;
    private ArrayList<HashMap<String, String>> list;

    public SelectPlaylistAdapter(MainPlayListDB mainPlayListDB, DialogSelectPlaylist.SelectListener selectListener, Dialog dialog) {
        this.mainPlayListDB = mainPlayListDB;
        this.selectListener = selectListener;
        this.dialog = dialog;
        list = mainPlayListDB.list();
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.adapter_select_playlist, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        HashMap<String, String> map = list.get(position);
        final String id = map.get("id");
        holder.title.setText(map.get("title"));
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectListener.onSelect(Integer.parseInt(id));
                dialog.dismiss();
            }
        });
    }

    @Override
    public int getItemCount() {
        return list.size();
    }

    public void refresh() {
        list = mainPlayListDB.list();
        notifyDataSetChanged();
    }

    public class ViewHolder extends RecyclerView.ViewHolder {

        private final TextView title;

        private ViewHolder(View v) {
            super(v);
            title = v.findViewById(R.id.title);
        }
    }
}
