/*
 * Shows a dialog with one title field that either creates a new playlist or renames an existing
 * one in MainPlayListDB, depending on the id passed in. On a successful save it shows a toast,
 * calls the listener's onSave so the caller can react, and dismisses itself. An empty title, a
 * duplicate title or a failed insert leaves the dialog open, the last two with a toast.
 */
package com.dalravik.music4shared;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

public class DialogPlaylist extends Dialog {

    /**
     * -1 means create a new playlist; any other value is the id of the playlist to rename.
     */
    private final int id;
    private final Context context;
    private final MainPlayListDB mainPlayListDB;

    private DialogListener dialogListener;

    public DialogPlaylist(@NonNull Context ctx, int id) {
        super(ctx);
        this.context = ctx;
        this.id = id;
        mainPlayListDB = new MainPlayListDB(ctx);
    }

    /**
     * Must be called before the user saves successfully, since both success paths call onSave on
     * this listener.
     */
    public void DialogListener(DialogListener listener) {
        dialogListener = listener;
    }

    private Resources resources;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.dialog_playlist);

        EditText editTextTitle = findViewById(R.id.editTextTitle);
        resources = context.getResources();

        Button buttonClose = findViewById(R.id.close);
        Button buttonSave = findViewById(R.id.save);

        // When editing, the field is prefilled with the current title so the user changes it
        // rather than retyping it.
        if (id != -1) {
            editTextTitle.setText(mainPlayListDB.getTitle(id));
        }

        buttonClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        buttonSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String title = editTextTitle.getText().toString();

                // An empty title is ignored with no message.
                if (!title.isEmpty()) {

                    // Rename path; the duplicate-title check below applies only to new playlists.
                    if (id != -1) {
                        mainPlayListDB.updateTitle(id, title);
                        showInfo(resources.getString(R.string.dialog_playlist_success));

                        dialogListener.onSave();
                        dismiss();
                    } else {
                        if (mainPlayListDB.exists(title)) {
                            showInfo(resources.getString(R.string.dialog_playlist_exists));
                        } else {
                            // A false result keeps the dialog open with a failure message.
                            boolean add = mainPlayListDB.add(title, "");
                            if (add) {
                                showInfo(resources.getString(R.string.dialog_playlist_success));

                                dialogListener.onSave();
                                dismiss();
                            } else {
                                showInfo(resources.getString(R.string.dialog_playlist_failed));
                            }
                        }
                    }
                }
            }
        });
    }

    private void showInfo(String info) {
        Toast.makeText(context, info, Toast.LENGTH_LONG).show();
    }

    public interface DialogListener {
        void onSave();
    }
}
