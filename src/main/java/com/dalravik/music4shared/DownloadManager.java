/*
 * Downloads one file described by a DownloadDB record on its own thread, writing either to a plain
 * directory or into a document tree URI, and reports progress through broadcasts and state writes
 * to that record. The constructor reads the record and marks it initialising, and start() then
 * runs run() on a thread named after the file ID. run() checks the HTTP status and copies the body
 * in 8 KB chunks. Its finally block picks the final state: a stop request reports STOP and deletes
 * the record, while a copy that reached end of stream reports FINISH, asks the media scanner to
 * index the file and posts a notification.
 */
package com.dalravik.music4shared;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.provider.DocumentsContract;
import android.support.v4.app.NotificationCompat;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadManager implements Runnable
{

    /**
     * Key of the DownloadDB record; also the thread name and the fileID extra of every broadcast.
     */
    private final String fileID;
    private final String fileName;
    /**
     * A directory path when isUri is false, otherwise a tree URI string parsed in run().
     */
    private final String savePath;
    private final String mimeType;
    private final String downloadUrl;
    private final DownloadDB downloadDB;
    /**
     * True when the record's isUri column is "1"; selects the DocumentsContract branch instead of
     * RandomAccessFile.
     */
    private final boolean isUri;
    private final Context context;
    private Thread thread;
    private long size = 0;
    private Long downloaded = 0L;
    /**
     * Sent with every broadcast; empty until a failure sets it to the HTTP code or the exception
     * message.
     */
    private String msg       = "";
    /**
     * Last percentage broadcast; progress broadcasts go out only when the rounded value changes,
     * not for every 8 KB chunk.
     */
    private int  percent   = 0;
    /**
     * Kept as a field so the finally block in run() can disconnect it whichever path ended the
     * transfer.
     */
    private HttpURLConnection conn;
    private final SmartUtils smartUtils;
    private final FileUtils fileUtils;
    private final Bitmap logoBitmap;
    /**
     * Volatile because stop() writes it on the caller's thread while the download thread reads it
     * between reads.
     */
    private volatile boolean interrupted = false;

    public DownloadManager(Context context,String fileId)
    {
        this.context = context;
        this.fileID = fileId;

        downloadDB = new DownloadDB(context);
        fileUtils = new FileUtils(context);
        smartUtils = new SmartUtils(context);

        // If the record has no isUri or size value, equals or parseLong throws here and no manager
        // is built.
        HashMap<String,String> data = downloadDB.data(fileID);
        fileName = data.get("fileName");
        savePath = data.get("savePath");
        isUri = data.get("isUri").equals("1");
        mimeType = data.get("mimeType");
        downloadUrl = data.get("downloadUrl");
        // The stored size is only a first estimate; run() replaces it with the response's
        // Content-Length when the response gives one.
        size = Long.parseLong(data.get("size"));
        // Broadcasts INITIALING with zero progress and an empty msg before the thread exists, then
        // stores the same state.
        update(DownloadServices.DOWNLOAD_INITIALING);
        downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_INITIALING, msg);

        // Only created here; nothing downloads until start() is called.
        thread = new Thread(this, fileID);
        // Decoded once and used as the large icon of the finish notification.
        logoBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void run() {
        // Marks the early status and stream failures, so the finally block neither reports FINISH
        // nor overrides the FAILED state already written.
        boolean error = false;
        // becomes true once the transfer itself starts; earlier failures never count as finished
        boolean finish = false;
        RandomAccessFile outputFile = null;
        OutputStream outputStream = null;
        try {

            URL url = new URL(downloadUrl);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestProperty("User-Agent", "Android");
            conn.setConnectTimeout(50000);
            conn.setRequestMethod("GET");
            conn.setInstanceFollowRedirects(true);
            conn.connect();
            int responseCode = conn.getResponseCode();
            String contentType = conn.getContentType();
            // Any status whose decimal text starts with "20" counts as success, e.g. 200 or 206,
            // while 404 fails here. Redirects were followed, so this is the final response. The
            // return still passes through finally, which disconnects.
            if (!StringUtils.startsWith(String.valueOf(responseCode), "20")) {
                msg = "HTTP CODE : " + responseCode + " Content Type : " + contentType;
                update(DownloadServices.DOWNLOAD_FAILED);
                downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_FAILED, msg);
                error = true;
                return;
            }

            InputStream inputStream = conn.getInputStream();
            if (inputStream == null) {
                msg = "inputStream null";
                update(DownloadServices.DOWNLOAD_FAILED);
                downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_FAILED, msg);
                error = true;
                return;
            }

            // Saved because DownloadUtils.path compares this stored size with the file size for
            // tree URIs. A response without Content-Length (-1) keeps the stored size.
            if (conn.getContentLength() >= 0) {
                size = conn.getContentLength();
            }
            this.downloadDB.updateSize(fileID, this.size);
            update(DownloadServices.DOWNLOAD_RUNNING);
            downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_RUNNING);

            byte[] buffer = new byte[8192];
            // Set before the output is opened, so a failure to create or open the target still
            // reaches the catch, which clears it again.
            finish = true;

            int bytesInBuffer;
            if (isUri) {
                Uri documentUri = Uri.parse(this.savePath);
                // Builds the children URI of the tree's root document, then creates a new document
                // there under fileName with a fixed octet-stream MIME type instead of mimeType.
                Uri uri = DocumentsContract.buildChildDocumentsUriUsingTree(documentUri, DocumentsContract.getTreeDocumentId(documentUri));
                ContentResolver rs = context.getContentResolver();
                Uri file = DocumentsContract.createDocument(rs, uri, "application/octet-stream",this.fileName);
                outputStream = rs.openOutputStream(file);

                // The flag is only tested between reads, so a stop takes effect after the current
                // read returns; read returning -1 ends the loop at end of stream.
                while (!interrupted) {
                    bytesInBuffer = inputStream.read(buffer);
                    if (bytesInBuffer <= 0) {
                        break;
                    }
                    this.downloaded = this.downloaded + bytesInBuffer;
                    outputStream.write(buffer, 0, bytesInBuffer);
                    // Rounds to the nearest percent: 1,500,000 of 4,000,000 bytes gives 37.5 + 0.5
                    // = 38.0, so 38.
                    int percentNow = (int) (this.downloaded * 100.0 / this.size + 0.5);
                    if (percent != percentNow) {
                        this.percent = percentNow;
                        update(DownloadServices.DOWNLOAD_RUNNING);
                    }
                }
            } else {
                File file = new File(savePath + "/" + fileName);
                // Mode "rwd" writes each chunk's content synchronously to storage.
                outputFile = new RandomAccessFile(file, "rwd");
                while (!interrupted) {
                    bytesInBuffer = inputStream.read(buffer);
                    if (bytesInBuffer <= 0) {
                        break;
                    }
                    this.downloaded = this.downloaded + bytesInBuffer;
                    outputFile.write(buffer, 0, bytesInBuffer);
                    // Same rounding as the URI branch; the local shadows the field, so the field
                    // is assigned explicitly.
                    int percent = (int) (this.downloaded * 100.0 / this.size + 0.5);
                    if (this.percent != percent) {
                        this.percent = percent;
                        update(DownloadServices.DOWNLOAD_RUNNING);
                    }
                }
            }
        }catch (IOException | RuntimeException e) {
            // Partial output counts as failed, so the finally block does not report FINISH. A
            // document the tree would not create (or a revoked grant) fails here too.
            finish = false;
            msg = e.getMessage();
            update(DownloadServices.DOWNLOAD_FAILED);
            downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_FAILED, e.getMessage());
        } finally {
            // Whichever branch opened an output, it is closed here; a close failure is only
            // printed and does not change the final state.
            try {
                if (outputFile != null) {
                    outputFile.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
                if (conn != null) {
                    conn.disconnect();
                }
            } catch (IOException ioException) {
                ioException.printStackTrace();
            }

            // A stop overrides every other outcome, including a failure or a complete copy: STOP
            // is written and broadcast, then the record is deleted.
            if (interrupted) {
                downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_STOP);
                update(DownloadServices.DOWNLOAD_STOP);
                if (downloadDB.exists(fileID)) {
                    downloadDB.delete(fileID);
                }
            } else if (!error && finish) {
                update(DownloadServices.DOWNLOAD_FINISH);
                downloadDB.updateState(fileID, DownloadServices.DOWNLOAD_FINISH);
                // Runs on the download thread after the FINISH state is saved.
                refreshMedia();
                setNotification();
            }
        }


    }

    /**
     * Call once; Thread.start throws IllegalThreadStateException on a second call.
     */
    public void start()
    {
        if(thread != null)
        {
            thread.start();
        }
    }

    /**
     * Sets the flag that ends the copy loops before their next read and is read in run()'s
     * finally block.
     */
    public void stop()
    {
        thread.interrupt();
        interrupted = true;
    }

    /**
     * False both before start() and after run() returns; DownloadServices relies on this to tell
     * live managers from ended ones.
     */
    public boolean isAlive()
    {
        return thread.isAlive();
    }

    /**
     * Broadcasts the current counters under DOWNLOAD_UPDATE; receivers tell downloads apart by the
     * fileID extra.
     */
    private void update(String state)
    {
        Intent intent = new Intent(DownloadServices.DOWNLOAD_UPDATE);
        intent.putExtra("fileID",fileID);
        intent.putExtra("state",state);
        intent.putExtra("msg",this.msg);
        intent.putExtra("size",size);
        intent.putExtra("downloaded",downloaded);
        intent.putExtra("percent",percent);
        context.sendBroadcast(intent);
    }

    private void refreshMedia()
    {
        if(isUri)
        {
            String realPath = fileUtils.getRealPath(savePath,this.fileName);
            Uri path = Uri.parse(realPath);
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            intent.setData(path);
            context.sendBroadcast(intent);
            String[] files = {path.toString()};
            MediaScannerConnection.scanFile(context, files, null, new MediaScannerConnection.OnScanCompletedListener() {
                @Override
                public void onScanCompleted(String path, Uri uri) {

                }
            });
        }
        else
        {
            String file = "file://" + savePath + "/" + fileName;
            Uri path = Uri.parse(file);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                intent.setData(path);
                context.sendBroadcast(intent);
                final String[] files = {path.getPath()};
                MediaScannerConnection.scanFile(context, files, null, new MediaScannerConnection.OnScanCompletedListener() {
                    @Override
                    public void onScanCompleted(String path, Uri uri) {
                    }
                });
            } else {
                Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, path);
                context.sendBroadcast(intent);
            }
        }
    }

    /**
     * The current time, cut to an int, serves as the notification ID, the PendingIntent request
     * code and, on Android O and later, the ID of a new low-importance channel named DOWNLOAD.
     * Each finished download therefore gets its own channel. Tapping opens SplashScreen as a
     * launcher intent.
     */
    private void setNotification()
    {
        int notificationId = (int) System.currentTimeMillis();
        Intent viewIntent = new Intent(context, SplashScreen.class);
        viewIntent.setAction(Intent.ACTION_MAIN);
        viewIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        PendingIntent viewPendingIntent = PendingIntent.getActivity(context,notificationId , viewIntent, 0);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O){
            NotificationChannel notificationChannel = new NotificationChannel(String.valueOf(notificationId),"DOWNLOAD",NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
            notificationChannel.setShowBadge(true);
            if(notificationManager != null)
            {
                notificationManager.createNotificationChannel(notificationChannel);
            }
        }
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context,String.valueOf(notificationId))
                .setShowWhen(false)
                .setAutoCancel(true)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .setLargeIcon(logoBitmap)
                .setSmallIcon(R.drawable.logo)
                .setContentTitle(fileName)
                .setContentText(mimeType)
                .setContentInfo(smartUtils.fileSize(size) + " Finish")
                .setContentIntent(viewPendingIntent);
        if (notificationManager != null) {
            notificationManager.notify(notificationId, builder.build());
        }

    }


}
