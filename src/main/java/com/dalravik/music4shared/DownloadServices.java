/*
 * Started service that keeps one DownloadManager per file ID, starting and stopping them on
 * DOWNLOAD_START and DOWNLOAD_STOP intents whose fileID extra names a DownloadDB record. Its
 * string constants serve both as intent actions and as the state values stored in DownloadDB and
 * broadcast by DownloadManager. Each command returns START_NOT_STICKY, and binding is refused.
 */
package com.dalravik.music4shared;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadServices extends Service
{

    public static String DOWNLOAD_STOP = "DOWNLOAD_STOP";
    public static String DOWNLOAD_START = "DOWNLOAD_START";
    public static String DOWNLOAD_INITIALING = "DOWNLOAD_INITIALING";
    public static String DOWNLOAD_RUNNING = "DOWNLOAD_RUNNING";
    public static String DOWNLOAD_UPDATE = "DOWNLOAD_UPDATE";
    public static String DOWNLOAD_FAILED = "DOWNLOAD_FAILED";
    public static String DOWNLOAD_FINISH = "DOWNLOAD_FINISH";
    /**
     * Keyed by file ID. An entry is removed on a restart or a stop of a live manager; one whose
     * thread ended by itself stays until replaced.
     */
    private HashMap<String,DownloadManager> listDownload;
    private DownloadDB downloadDB;
    private DownloadServices context;


    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        downloadDB = new DownloadDB(context);
        listDownload = new HashMap<>();
    }

    @Override
    public int onStartCommand(@Nullable Intent intent, int flags, int startId)
    {
        if(intent == null)
        {
            return START_NOT_STICKY;
        }
        if(intent.getAction() == null)
        {
            return START_NOT_STICKY;
        }

        String action = intent.getAction();
        String fileID = intent.getStringExtra("fileID");

        if(fileID == null || fileID.isEmpty())
        {
            return START_NOT_STICKY;
        }
        if(StringUtils.equals(action,DOWNLOAD_START))
        {
            start(fileID);
        }
        if(StringUtils.equals(action,DOWNLOAD_STOP))
        {
            stop(fileID);
        }

        return START_NOT_STICKY;
    }

    /**
     * A repeated start for the same ID stops the old manager first, then builds a new one that
     * rereads the record.
     */
    private void start(String fileId)
    {
        if (listDownload.get(fileId) != null)
        {
            DownloadManager manager = listDownload.get(fileId);
            if (manager != null)
            {
                manager.stop();
            }
            listDownload.remove(fileId);
        }
        DownloadManager downloadThread = new DownloadManager(context,fileId);
        downloadThread.start();
        listDownload.put(fileId,downloadThread);
    }

    private void stop(String fileId)
    {
        DownloadManager manager = listDownload.get(fileId);
        // A manager whose thread has ended counts as none.
        if(manager != null && manager.isAlive())
        {
            manager.stop();
            listDownload.remove(fileId);
        }
        else
        {
            // With no live manager the record is deleted here; a live manager deletes its own
            // record in its finally block once it stops.
            if(downloadDB.exists(fileId))
            {
                downloadDB.delete(fileId);
            }
        }
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
