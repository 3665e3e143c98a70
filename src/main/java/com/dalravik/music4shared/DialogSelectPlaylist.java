/*
 * Shows a dialog listing playlists from MainPlayListDB in a vertical RecyclerView through
 * SelectPlaylistAdapter, with a title field for creating a new playlist on the spot. Picking an
 * entry is left to the adapter, which receives the SelectListener and this dialog. Creating a
 * playlist shows a toast with the result and refreshes the list while the dialog stays open.
 */
package com.dalravik.music4shared;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class DialogSelectPlaylist extends Dialog {

    private MainPlayListDB mainPlayListDB;
    private final Context context;
    private SelectListener selectListener;
    private SelectPlaylistAdapter adapterSelectPlaylist;

    public DialogSelectPlaylist(@NonNull Context ctx) {
        super(ctx);
        this.context = ctx;
    }

    /**
     * Must be called before the dialog is first shown: onCreate hands the current listener to the
     * adapter, so a later call does not reach it.
     */
    public void SelectListener(SelectListener listener) {
        selectListener = listener;
    }

    private Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_select_playlist);

        resources = context.getResources();
        // The database and adapter are created here rather than in the constructor, so they exist
        // only once the dialog has been shown.
        mainPlayListDB = new MainPlayListDB(context);

        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));

        EditText editTextTitle = findViewById(R.id.editText);
        Button buttonSave = findViewById(R.id.save);

        adapterSelectPlaylist = new SelectPlaylistAdapter(mainPlayListDB, selectListener, this);
        recyclerView.setAdapter(adapterSelectPlaylist);

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String title = editTextTitle.getText().toString();
                // Empty titles are ignored silently; duplicate titles are refused with a message.
                if (!title.isEmpty()) {

                    if (mainPlayListDB.exists(title)) {
                        showInfo(resources.getString(R.string.dialog_playlist_exists));
                    } else {
                        boolean add = mainPlayListDB.add(title, "");
                        if (add) {
                            showInfo(resources.getString(R.string.dialog_playlist_success));
                            // Reloads the list so the new playlist can be selected right away.
                            adapterSelectPlaylist.refresh();
                        } else {
                            showInfo(resources.getString(R.string.dialog_playlist_failed));
                        }
                    }
                }
            }
        });
    }

    private void showInfo(String info) {
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    public interface SelectListener {
        void onSelect(int id);
    }
}
