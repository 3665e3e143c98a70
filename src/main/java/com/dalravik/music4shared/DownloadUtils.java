/*
 * Checks downloads recorded in DownloadDB against their stored state and the storage, for either a
 * plain directory or a document tree URI. exists prunes records whose state is empty, failed or
 * stopped. validator confirms the target folder and removes any same-named file before a download.
 * path returns a URI only for a finished download. Problems are shown to the user as long toasts.
 */
package com.dalravik.music4shared;

import android.content.Context;
import android.support.v4.provider.DocumentFile;
import android.widget.Toast;

import java.io.File;
import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public class DownloadUtils
{

    private final DownloadDB downloadDB;
    private final Preference preference;
    private final Context context;
    private final FileUtils fileUtils;

    public DownloadUtils(Context context)
    {
        this.context = context;
        downloadDB = new DownloadDB(context);
        preference = new Preference(context);
        fileUtils = new FileUtils(context);
    }

    /**
     * Returns true for FINISH and also for any other non-empty state such as INITIALING or
     * RUNNING; records with an empty state, FAILED or STOP are deleted so the file can be fetched
     * again.
     */
    public boolean exists(String fileId)
    {
        if(!downloadDB.exists(fileId))
        {
           return false;
        }
        String state = downloadDB.state(fileId);
        if(state == null || state.isEmpty())
        {
            downloadDB.delete(fileId);
            return false;
        }
        else
        {
            if(StringUtils.equals(state,DownloadServices.DOWNLOAD_FAILED))
            {
                downloadDB.delete(fileId);
                return false;
            }
            else if(StringUtils.equals(state,DownloadServices.DOWNLOAD_STOP))
            {
                downloadDB.delete(fileId);
                return false;
            }
            else if(StringUtils.equals(state,DownloadServices.DOWNLOAD_FINISH))
            {
                return true;
            }
        }
        return true;
    }

    /**
     * A missing folder deletes the record and resets the saved folder preference. A same-named
     * file is deleted first, and false comes back only if that deletion fails, e.g. an existing
     * deletable "song.mp3" still gives true.
     */
    public boolean validator(String fileId)
    {
        if(!downloadDB.exists(fileId))
        {
            showInfo(context.getResources().getString(R.string.dl_dlid_not_found,fileId));
            return false;
        }
        HashMap<String, String> data = downloadDB.data(fileId);
        String fileName = data.get("fileName");
        String savePath = data.get("savePath");
        boolean isUri = data.get("isUri").equals("1");
        if(isUri)
        {
            // Resolves the stored tree URI string; a null or non-directory result means the grant
            // or folder is gone.
            DocumentFile folder = fileUtils.getDocumentFile(savePath);
            if(folder == null || !folder.isDirectory())
            {
                downloadDB.delete(fileId);
                preference.resetSavePath();
                showInfo(context.getResources().getString(R.string.dl_folder_not_found,savePath));
                return false;
            }
            else
            {
                if(!fileUtils.exists(folder,fileName))
                {
                    return true;
                }
                if(fileUtils.delete(folder,fileName))
                {
                    return true;
                }
                showInfo(context.getResources().getString(R.string.dl_file_exists_del_failed,fileName, savePath));
                return false;
            }
        }
        else
        {
            File folder = new File(savePath);
            if (!folder.exists() || !folder.isDirectory())
            {
                downloadDB.delete(fileId);
                preference.resetSavePath();
                showInfo(context.getResources().getString(R.string.dl_folder_not_found,savePath));
                return false;
            }
            else
            {
                File file = fileUtils.file(savePath, fileName);
                if (!file.exists())
                {
                    return true;
                }
                if (file.delete())
                {
                    return true;
                }
                showInfo(context.getResources().getString(R.string.dl_file_exists_del_failed,fileName, savePath));
                return false;
            }
        }
    }

    public String path(String fileId)
    {
        if(!downloadDB.exists(fileId))
        {
            return null;
        }
        HashMap<String, String> data = downloadDB.data(fileId);
        String fileName = data.get("fileName");
        long size = Long.parseLong(data.get("size"));
        String state = data.get("state");
        String savePath = data.get("savePath");
        boolean isUri = data.get("isUri").equals("1");
        if(StringUtils.equals(state,DownloadServices.DOWNLOAD_FINISH))
        {
            if(!isUri)
            {
                return "file://" + savePath + "/" + fileName;
            }
            else
            {
                DocumentFile file = fileUtils.getDocumentFile(savePath);
                if(fileUtils.exists(file,fileName))
                {
                    if(fileUtils.size(file,fileName) == size)
                    {
                        return fileUtils.getRealUri(file,fileName).toString();
                    }
                    else{
                        return null;
                    }
                }
                else
                {
                    return null;
                }
            }
        }
        return null;
    }

    private void showInfo(String msg)
    {
        Toast.makeText(context,msg,Toast.LENGTH_LONG).show();
    }

}
