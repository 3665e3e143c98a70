/*
 * Shows a small action dialog for one download record. The record's map uses the keys that
 * DownloadDB.downloadList builds. A finished download offers play and delete; any other state
 * offers cancel; info is offered in both cases. Play and info first call adSakti.showInterstitial
 * and open their screen only when it returns false, so a tap that shows an ad leaves the dialog
 * open. Delete and cancel call the DeleteListener with no null check, so a listener must be set
 * through onDelete before either can be tapped.
 */
package com.dalravik.music4shared;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.provider.DocumentFile;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

@SuppressWarnings("ALL")
public class DownloadDialog extends Dialog {

    private final Context context;
    private final HashMap<String, String> dlMap;
    private final DownloadDB downloadDB;
    private final FileUtils fileUtils;
    private final AdSakti adSakti;
    private DeleteListener deleteListener;
    /**
     * Stays null when the context is not an Activity; the slide transitions are then skipped.
     */
    private Activity activity;

    public DownloadDialog(final @NonNull Context context,
                   final HashMap<String, String> dlMap,
                   final DownloadDB downloadDB,
                   final AdSakti adSakti,
                   final FileUtils fileUtils)
    {
        super(context);
        this.context = context;
        this.dlMap = dlMap;
        this.adSakti = adSakti;
        this.fileUtils = fileUtils;
        this.downloadDB = downloadDB;
        try {
            // A cast failure is caught and only printed, so a plain Context still builds the
            // dialog.
            activity = (Activity) context;
        } catch (ClassCastException e) {
            e.printStackTrace();
        }
    }

    public interface DeleteListener {
        void onDelete();
    }

    public void onDelete(DeleteListener listener) {
        deleteListener = listener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Android requires window features to be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_download);

        final TextView title = findViewById(R.id.title);
        LinearLayout info = findViewById(R.id.info);
        LinearLayout play = findViewById(R.id.play);
        LinearLayout delete = findViewById(R.id.delete);
        LinearLayout cancel = findViewById(R.id.cancel);
        View linePlay = findViewById(R.id.linePlay);
        View lineDelete = findViewById(R.id.lineDelete);
        View lineCancel = findViewById(R.id.lineCancel);

        final String fileId = dlMap.get("fileId");
        final String fileName = dlMap.get("fileName");
        final String savePath = dlMap.get("savePath");
        // This call throws if the map has no "isUri" entry. "1" means savePath is a document
        // location resolved through fileUtils.getDocumentFile; any other value means a plain file
        // path.
        final boolean isUri = dlMap.get("isUri").equals("1");
        final String thumb = dlMap.get("thumb");
        final String state = dlMap.get("state");

        title.setText(fileName);

        // StringUtils.equals is null-safe, so a record whose state is still null goes to the
        // cancel branch.
        if(StringUtils.equals(state, DownloadServices.DOWNLOAD_FINISH))
        {
            play.setVisibility(View.VISIBLE);
            linePlay.setVisibility(View.VISIBLE);
            play.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if(!adSakti.showInterstitial())
                    {
                        Intent intent = new Intent(context, MusicPlayer.class);
                        intent.putExtra("fileId", fileId);
                        intent.putExtra("thumbnailUrl", thumb);
                        intent.putExtra("title", fileName);
                        context.startActivity(intent);
                        if(activity != null) {
                            activity.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
                        }
                        dismiss();
                    }
                }
            });

            delete.setVisibility(View.VISIBLE);
            lineDelete.setVisibility(View.VISIBLE);
            delete.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A document-based save location is deleted through DocumentFile, a plain path
                    // through File. In both cases the deletion happens only after an existence
                    // check.
                    if(isUri)
                    {
                        DocumentFile directory = fileUtils.getDocumentFile(savePath);

                        if(directory != null && fileUtils.exists(directory, fileName))
                        {
                            fileUtils.delete(directory, fileName);
                        }
                    }
                    else {
                        File file = fileUtils.file(savePath, fileName);
                        if(file != null && fileUtils.exists(file)) file.delete();
                    }
                    // Only the stored file is removed here; the database row is left alone, and
                    // the listener is told afterwards.
                    deleteListener.onDelete();
                    dismiss();
                }
            });
        }
        else
        {
            cancel.setVisibility(View.VISIBLE);
            lineCancel.setVisibility(View.VISIBLE);
            cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The state is read again from the database instead of the map, because the
                    // download may have finished while the dialog was open. In that case the tap
                    // just closes the dialog.
                    if(!StringUtils.equals(downloadDB.state(fileId), DownloadServices.DOWNLOAD_FINISH))
                    {
                        Intent intent = new Intent(context, DownloadServices.class);
                        intent.setAction(DownloadServices.DOWNLOAD_STOP);
                        // The id is sent under the key "fileID", which differs in case from the
                        // map key "fileId".
                        intent.putExtra("fileID", fileId);
                        context.startService(intent);

                        deleteListener.onDelete();
                    }
                    dismiss();
                }
            });
        }

        // Wired for every state, finished or not.
        info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!adSakti.showInterstitial())
                {
                    Intent intent = new Intent(context, ViewMusic.class);
                    intent.putExtra("fileID", fileId);
                    context.startActivity(intent);
                    if(activity != null) {
                        activity.overridePendingTransition(R.anim.slide_from_right,R.anim.slide_to_left);
                    }
                    dismiss();
                }
            }
        });
    }
}
