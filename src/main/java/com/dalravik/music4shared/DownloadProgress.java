/*
 * Dialog that shows the progress of one download and lets the user hide it, cancel it, or open the
 * finished file. onCreate fills the views from the DownloadDB record and registers a receiver. The
 * receiver then updates the views from broadcasts carrying the same fileID, and dismissal
 * unregisters it. The state field, written by both, decides whether the second button stops the
 * download through DownloadServices or opens MusicPlayer.
 */
package com.dalravik.music4shared;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadProgress extends Dialog implements DialogInterface.OnDismissListener {

    private final String fileID;
    private final Context context;
    private ProgressBar progress;
    private TextView  textFinished;
    private TextView  textPercent;
    private TextView  textSize;
    private TextView textProgress;
    private Button cancel;
    /**
     * Last known state: replaced from the record in onCreate and from each matching broadcast, and
     * read by openCancel.
     */
    private String state = DownloadServices.DOWNLOAD_INITIALING;
    private final DownloadDB downloadDB;
    private final SmartUtils smartUtils;
    private Resources resources;

    public DownloadProgress(@NonNull Context context,String fileId) {
        super(context);
        this.context = context;
        fileID = fileId;
        downloadDB = new DownloadDB(context);
        smartUtils = new SmartUtils(context);
        // The dialog is its own dismiss listener, so the receiver registered in onCreate is
        // unregistered whichever way the dialog closes.
        setOnDismissListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.download_progress);
        // Registered without a handler, so onReceive runs on the main thread and cannot touch the
        // views before onCreate finishes finding them.
        initBroadcastReceiver();
        resources = context.getResources();
        progress = findViewById(R.id.progress);
        textFinished = findViewById(R.id.textFinished);
        textPercent = findViewById(R.id.textPercent);
        textSize = findViewById(R.id.textSize);
        textProgress = findViewById(R.id.textProgress);
        Button hide =  findViewById(R.id.hide);
        cancel =  findViewById(R.id.cancel);
        TextView title = findViewById(R.id.title);
        HashMap<String, String> data = downloadDB.data(fileID);
        String fileName = data.get("fileName");
        // The stored size may still be the first estimate if the response's Content-Length has not
        // been saved yet.
        long size  = Long.parseLong(data.get("size"));
        state = data.get("state");
        title.setText(fileName);

        // A finished record shows a full bar and relabels cancel as open. Any other state, RUNNING
        // included, shows zeros until the next progress broadcast arrives.
        if(StringUtils.equals(state,DownloadServices.DOWNLOAD_FINISH))
        {
            String humanSize = smartUtils.fileSize(size);
            progress.setProgress(100);
            textSize.setText(humanSize);
            textFinished.setText(humanSize);
            cancel.setText(resources.getString(R.string.open));
            textProgress.setText(DownloadServices.DOWNLOAD_FINISH);
        }
        else
        {
            textSize.setText(smartUtils.fileSize(size));
            textPercent.setText("0%");
            textFinished.setText(smartUtils.fileSize(0));
            progress.setProgress(0);
            textProgress.setText(DownloadServices.DOWNLOAD_INITIALING);
        }

        hide.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dismissing first unregisters the receiver, so openCancel acts on the state as
                // last seen.
                dismiss();
                openCancel();
            }
        });

    }

    /**
     * A finished download opens MusicPlayer with the record's name and thumb; any other state
     * sends DOWNLOAD_STOP for this fileID to DownloadServices.
     */
    private void openCancel()
    {
        if(StringUtils.equals(state,DownloadServices.DOWNLOAD_FINISH))
        {
            HashMap<String, String> data = downloadDB.data(fileID);
            String fileName = data.get("fileName");
            String thumb = data.get("thumb");
            Intent intent = new Intent(context,MusicPlayer.class);
            intent.putExtra("fileId",fileID);
            intent.putExtra("title",fileName);
            intent.putExtra("thumbnailUrl",thumb);
            context.startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(context,DownloadServices.class);
            intent.setAction(DownloadServices.DOWNLOAD_STOP);
            intent.putExtra("fileID",fileID);
            context.startService(intent);
        }
    }

    private void initBroadcastReceiver()
    {
        IntentFilter intentFilter = new IntentFilter();
        // Every listed action goes through the same handler, which acts only on intents carrying
        // this dialog's fileID.
        intentFilter.addAction(DownloadServices.DOWNLOAD_UPDATE);
        intentFilter.addAction(DownloadServices.DOWNLOAD_STOP);
        intentFilter.addAction(DownloadServices.DOWNLOAD_START);
        intentFilter.addAction(DownloadServices.DOWNLOAD_FINISH);
        context.registerReceiver(broadcastReceiver,intentFilter);
    }

    @Override
    public void onDismiss(DialogInterface dialogInterface) {
        context.unregisterReceiver(broadcastReceiver);
    }

    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent == null)return;
            if(intent.getAction() == null)return;
            String filterID = intent.getStringExtra("fileID");
            if(!StringUtils.equals(filterID, fileID))return;
            state = intent.getStringExtra("state");
            String msg = intent.getStringExtra("msg");
            // Missing extras default to 0, so an intent without counters resets the bar and both
            // sizes to zero.
            Long size = intent.getLongExtra("size", 0);
            Long downloaded = intent.getLongExtra("downloaded", 0);
            int percent = intent.getIntExtra("percent", 0);
            progress.setProgress(percent);
            textSize.setText(smartUtils.fileSize(size));
            textFinished.setText(smartUtils.fileSize(downloaded));
            textProgress.setText(state);
            textPercent.setText(percent+"%");
            // DownloadManager sets msg only on failure, so a toast here reports the HTTP code or
            // exception message.
            if(msg != null && !msg.isEmpty())
            {
                Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
            }
            // From now on the state field also makes openCancel launch the player instead of
            // stopping.
            if(StringUtils.equals(state,DownloadServices.DOWNLOAD_FINISH))
            {
                cancel.setText(resources.getString(R.string.open));
            }
        }
    };
}
