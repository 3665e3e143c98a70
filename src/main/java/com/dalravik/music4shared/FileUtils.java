/*
 * Resolves a root location string into a DocumentFile and answers name-based questions about its
 * direct children: whether one exists, its Uri, its size from a read-only descriptor, and deleting
 * it through DocumentsContract. Each of these operations has a String overload that goes through
 * getDocumentFile and a DocumentFile overload for callers who already hold the root, so repeated
 * calls avoid resolving it again. A second group maps a document, content or file Uri to a
 * file-system path through realPath, which dispatches on the Uri's authority and scheme and reads
 * the _data column through getDataColumn. Plain File helpers, storage root lookups and a Uri
 * permission helper round it out.
 */
package com.dalravik.music4shared;

import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.support.v4.provider.DocumentFile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileWriter;
import java.io.IOException;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class FileUtils {

    /**
     * Supplies the ContentResolver, PackageManager and external files directories for every
     * method; it is set once in the constructor.
     */
    private final Context context;

    public FileUtils(Context con) {
        context = con;
    }//constructor

    /**
     * Tries three readings of RootLocation in order: a tree Uri from the document picker, a
     * single-document Uri, then a plain file path. A string such as "/storage/emulated/0/Music"
     * has no scheme, so it ends up wrapped by fromFile through one of the fallbacks.
     */
    public DocumentFile getDocumentFile(String RootLocation) {
        DocumentFile documentFile;
        Uri uri = Uri.parse(RootLocation);

        if (uri != null) {
            try {
                documentFile = DocumentFile.fromTreeUri(context, uri);
                if (documentFile == null) {
                    documentFile = DocumentFile.fromSingleUri(context, uri);
                }
                if (documentFile == null) {
                    documentFile = DocumentFile.fromFile(new File(RootLocation));
                }
            } catch (IllegalArgumentException e) {
                // fromTreeUri throws IllegalArgumentException for a Uri that is not a document
                // tree, and this catch sends such input to the plain file reading instead of
                // failing.
                documentFile = DocumentFile.fromFile(new File(RootLocation));
            }
        } else {
            documentFile = DocumentFile.fromFile(new File(RootLocation));
        }

        return documentFile;
    }//getDocumentFile

    //***************************************************************************************************************
    // ROOT is DIRECTORY
    //***************************************************************************************************************
    public boolean exists(String ROOT, String FILE) {
        // Scans only the direct children of the root and stops at the first match;
        // StringUtils.equals is case-sensitive and treats two nulls as equal, so "Song.mp3" does
        // not match "song.mp3".
        DocumentFile root = getDocumentFile(ROOT);
        boolean exists = false;
        //
        if (root != null) {
            DocumentFile[] files = root.listFiles();
            for (DocumentFile file : files) {
                if ((file != null) && StringUtils.equals(file.getName(), FILE)) {
                    exists = true;
                    break;
                }//if
            }//for
        }//if
        return exists;
    }//exists

    /**
     * Same scan as the String overload, for a root the caller has already resolved, so the
     * location is not parsed again on each call.
     */
    public boolean exists(DocumentFile root, String FILE) {
        boolean exists = false;
        //
        if (root != null) {
            DocumentFile[] files = root.listFiles();

            for (DocumentFile file : files) {
                if ((file != null) && StringUtils.equals(file.getName(), FILE)) {
                    exists = true;
                    break;
                }//if
            }//for
        }//if
        return exists;
    }//exists

    /**
     * Returns the Uri string of the direct child named FILE, or null when findFile finds none;
     * findFile walks the children list, so each call costs one listing of the root.
     */
    public String getUriString(String ROOT, String FILE) {
        DocumentFile root = getDocumentFile(ROOT);
        DocumentFile file = (root.findFile(FILE));
        String uri;

        if (file != null)  {
            uri = file.getUri().toString();
        } else {
            uri = null;
        }

        return uri;
    }//getUriString

    /**
     * Root must be non-null here because findFile is called on it directly.
     */
    public String getUriString(DocumentFile Root, String FILE) {
        DocumentFile file = (Root.findFile(FILE));
        String uri;

        if (file != null) {
            uri = file.getUri().toString();
        } else {
            uri = null;
        }

        return uri;
    }//getUriString

    /**
     * Same lookup as getUriString but returns the Uri itself; getRealPath builds on this String
     * overload, size on the DocumentFile one below.
     */
    public Uri getUri(String ROOT, String FILE) {
        DocumentFile root = getDocumentFile(ROOT);
        DocumentFile file = (root.findFile(FILE));
        Uri uri;

        if (file != null)   {
            uri = file.getUri();
        } else {
            uri = null;
        }//if
        return uri;
    }//getUri

    public Uri getUri(DocumentFile Root, String FILE) {
        DocumentFile file = (Root.findFile(FILE));
        Uri uri;
        if (file != null)   {
            uri = file.getUri();
        } else {
            uri = null;
        }//if

        return uri;
    }//getUri

    /**
     * Deletes the first child whose name equals FILE and returns the boolean reported by
     * deleteDocument. Below KitKat nothing is deleted and false is returned. The loop breaks after
     * the first name match either way, so a failed delete never tries a later child with the same
     * name.
     */
    public boolean delete(String ROOT, String FILE) {
        DocumentFile root = getDocumentFile(ROOT);
        boolean deleted = false;

        if (root != null) {
            ContentResolver resolver = context.getContentResolver();
            for (DocumentFile file : root.listFiles()) {
                if ((file != null) && StringUtils.equals(file.getName(), FILE)) {
                    //
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            deleted = DocumentsContract.deleteDocument(resolver, file.getUri());
                        } catch (IllegalStateException | FileNotFoundException ex) {
                            deleted = false;
                        }//try
                    }//if
                    break;
                }//if
            }//for loop
        }//if

        return deleted;
    }//delete

    /**
     * Unlike the String overload, the result is true whenever deleteDocument returns without
     * throwing, whatever boolean it reports. A thrown exception is printed and the loop keeps
     * going, so a later child with the same name can still be deleted.
     */
    public boolean delete(DocumentFile root, String FILE) {
        boolean result = false;

        if (root != null) {
            ContentResolver resolver = context.getContentResolver();

            for (DocumentFile file : root.listFiles()) {
                if ((file != null) && StringUtils.equals(file.getName(), FILE)) {
                    //
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        try {
                            DocumentsContract.deleteDocument(resolver, file.getUri());
                            result = true;
                            break;
                        } catch (IllegalStateException | FileNotFoundException ex) {
                            ex.printStackTrace();
                        }//try
                    }//if
                }//if
            }//for loop
        }//if

        return result;
    }//delete

    /**
     * The length is the stat size of the file opened read-only. It stays 0 when the file is missing
     * or cannot be opened. ParcelFileDescriptor reports -1 when the target is not a regular file.
     */
    public Long size(String ROOT, String FILE) {
        //
        Long length = 0L;
        DocumentFile root;
        Uri uri;
        try {
            // The root is resolved once here and passed to the DocumentFile overload of getUri, so
            // the location is parsed only once per call.
            root = getDocumentFile(ROOT);

            if (root != null) {
                uri = getUri(root, FILE);

                if (uri != null) {
                    // The descriptor is opened only to stat it and is closed right after. If close
                    // throws, length already holds the size read just before; if opening throws,
                    // length stays 0.
                    ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                    if (descriptor != null) {
                        length = descriptor.getStatSize();
                        descriptor.close();
                    }
                }
                //
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return length;
    }//size

    /**
     * Same as the String overload for an already resolved root; a missing child gives 0, never
     * null.
     */
    public Long size(DocumentFile Root, String FILE) {
        //
        Long length = 0L;
        Uri uri;
        try {
            uri = getUri(Root, FILE);
            if (uri != null) {
                ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "r");
                if (descriptor != null) {
                    length = descriptor.getStatSize();
                    descriptor.close();
                }
            }
            //
        } catch (IOException ex) {
            ex.printStackTrace();
        }//try

        return length;
    }//size

    /**
     * Counts a directory as writable only after a real write: it must be a directory, canWrite
     * must pass, and then a probe file is created, flushed, closed and deleted. A path that is not
     * a directory gives false; an IOException or a NullPointerException from a null path is
     * printed and also gives false.
     */
    public boolean writable(String file) {
        // Base name of the probe file, with ".txt" appended when it is created inside the
        // directory.
        String rand = "2131623967";
        File pathToWrite, thisFile;
        FileWriter writer;
        boolean ok = false;

        try {
            thisFile = new File(file);

            if (thisFile.isDirectory()) {
                if (thisFile.canWrite()) {
                    pathToWrite = new File(thisFile, rand + ".txt");
                    writer = new FileWriter(pathToWrite);
                    writer.append("");
                    writer.flush();
                    writer.close();
                    //
                    pathToWrite.delete();
                    ok = true;
                }//if
            }//if
        } catch (IOException | NullPointerException ex) {
            ex.printStackTrace();
        }//try

        return ok;
    }//writable

    public File file(String PATH, String FILE) {
        // Joins with a literal slash, so "/music/" and "a.mp3" give "/music//a.mp3", which
        // java.io.File normalizes to "/music/a.mp3".
        return new File(PATH + "/" + FILE);
    }//file

    public boolean exists(File FILE) {
        return FILE.exists();
    }//exists(File)

    public Long size(File FILE) {
        // File.length returns 0 for a missing file, so this overload cannot tell an absent file
        // from an empty one without exists(File).
        return FILE.length();
    }//size

    /**
     * Finds FILE under ROOT and converts its Uri with realPath; the result is null when the child
     * is missing or realPath has no mapping for its Uri.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getRealPath(String ROOT, String FILE) {
        String path = null;
        Uri uri = getUri(ROOT, FILE);

        if (uri != null) {
            path = realPath(uri);
        }//if

        return path;
    }//getRealPath

    public Uri getRealUri(String ROOT, String FILE) {
        String realPath = getRealPath(ROOT, FILE);
        Uri realUri = null;

        if (realPath != null) {
            realUri = Uri.parse("file://"+realPath);
        }//if

        return realUri;

    }//getRealUri

    /**
     * Overload for an already resolved root; same null rules as the String version.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getRealPath(DocumentFile ROOT, String FILE) {
        String path = null;
        Uri uri = getUri(ROOT, FILE);
        //

        if (uri != null) {
            path = realPath(uri);
        }//if
        //
        return path;
    }//getRealPath

    public Uri getRealUri(DocumentFile ROOT, String FILE) {
        String realPath = getRealPath(ROOT, FILE);
        Uri realUri = null;

        if (realPath != null) {
            realUri = Uri.parse("file://"+realPath);
        }//if

        return realUri;
    }//getRealUri

    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getSdCard() {
        return Environment.getExternalStorageDirectory().getAbsolutePath();
    }//getSDCard

    /**
     * Derives the removable storage root from the app-specific external files directories. Only
     * index 1 is used, and the part before "/Android/data/" is returned, so
     * "/storage/1234-5678/Android/data/<pkg>/files" yields "/storage/1234-5678". Returns null when
     * only one directory exists, when entry 1 is null, or when its path lacks that segment.
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    public String getExtSdCard() {
        String path = null;
        File[] externalDirs = context.getExternalFilesDirs(null);

        if (externalDirs != null && externalDirs.length > 0) {
            int n = externalDirs.length;
            for (int i = 0; i < n; ++i) {
                File file = externalDirs[i];
                // the second entry is the removable storage
                if (file != null && i == 0x01) {
                    //
                    String absolutePath = file.getAbsolutePath();
                    if (StringUtils.contains(absolutePath, "/Android/data/")) {
                        String[] split = absolutePath.split("/Android/data/");
                        if (split.length > 0) {
                            path = split[0x00];
                            break;
                        }//if
                    }//if
                }//if
            }//for

            return path;
        }//if

        return path;
    }//getExtSDCard

    /**
     * Grants read and write access on URI to each package with an activity that resolves INTENT
     * under MATCH_DEFAULT_ONLY, so that activity can open the Uri; packages without a
     * default-matching activity get no grant.
     */
    public void grantedPermission(Intent INTENT, Uri URI) {
        //
        final int flag = Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
        List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(INTENT, PackageManager.MATCH_DEFAULT_ONLY);
        //
        for (ResolveInfo resolveInfo : list) {
            String packageName = resolveInfo.activityInfo.packageName;
            context.grantUriPermission(packageName, URI, flag);
        }//for loop
        //
    }//grantedPermission

    /**
     * Maps a Uri to a file-system path by its kind: on KitKat and later, document Uris go by
     * provider authority (external storage, downloads, media); other content Uris read _data or
     * return the last path segment; file Uris return their path. Returns null when no branch
     * applies, e.g. an external storage document on a volume other than "primary" or a media type
     * other than image, video or audio.
     */
    public String realPath(final Uri URI) {
        //
        final String scheme = "file";
        final String content = "content";
        final String FORWARD = "/";
        String path = null;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(context, URI)) {
            // ExternalStorageProvider
            if (isExternalStorageDocument(URI)) {
                final String docId = DocumentsContract.getDocumentId(URI);
                // External storage document ids have the form volume:relative path, e.g.
                // "primary:Music/a.mp3" gives "<external storage>/Music/a.mp3".
                final String[] split = docId.split(":");
                final String type = split[0x00];

                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + FORWARD + split[0x01];
                }//if
            } else if (isDownloadsDocument(URI)) {
                //
                final String id = DocumentsContract.getDocumentId(URI);
                // The downloads document id is parsed as a numeric row id and appended to the
                // public downloads Uri; a non-numeric id makes Long.valueOf throw
                // NumberFormatException, which is not caught in this method.
                final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                path = getDataColumn(contentUri, null, null);
                //----------------------
                //  MediaStore
                //----------------------
            } else if (isMediaDocument(URI)) {
                //
                final String docId = DocumentsContract.getDocumentId(URI);
                // Media document ids look like "audio:42": the prefix chooses the MediaStore table
                // and the number becomes the _id selection argument.
                final String[] split = docId.split(":");
                final String type = split[0x00];
                Uri mediaStore;

                if ("image".equals(type)) {
                    mediaStore = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    mediaStore = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    mediaStore = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                } else {
                    mediaStore = null;
                }//if

                final String selection = "_id=?";
                final String[] selectionArgs = new String[]{split[0x01]};

                if (mediaStore != null) {
                    path = getDataColumn(mediaStore, selection, selectionArgs);
                }//if
            }//if
        } else if (content.equalsIgnoreCase(URI.getScheme())) {
            // Return the remote address
            if (isGooglePhotosUri(URI)) {
                // For that provider the last path segment is returned as the result, with no
                // query.
                path = URI.getLastPathSegment();
            } else {
                path = getDataColumn(URI, null, null);
            }//if
        } else if (scheme.equalsIgnoreCase(URI.getScheme())) {
            path = URI.getPath();
        }//if

        return path;
    }//realPath

    //-----------------------------------------
    // get file path for content type
    //-----------------------------------------
    private String getDataColumn(Uri uri, String selection, String[] selectionArgs) {
        //
        final String column = "_data";
        final String[] projection = { column };
        //
        Cursor cursor = null;
        String result = null;

        try {
            ContentResolver resolver = context.getContentResolver();
            cursor = resolver.query(uri, projection, selection, selectionArgs, null);

            if (cursor != null && cursor.moveToFirst()) {
                final int index = cursor.getColumnIndexOrThrow(column);
                result = cursor.getString(index);
            }//if
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return result;
    }//getDataColumn

    //--------------------------------
    // check URI Authority
    //--------------------------------
    public static boolean isExternalStorageDocument(Uri URI) {
        // Each of the four authority checks compares the Uri authority exactly with one provider
        // string; a null authority gives false.
        final String EXTERNAL = "com.android.externalstorage.documents";
        //
        return EXTERNAL.equals(URI.getAuthority());
    }//isExternalStorageDocument

    private boolean isDownloadsDocument(Uri URI) {
        final String DOWNLOADS = "com.android.providers.downloads.documents";
        //
        return DOWNLOADS.equals(URI.getAuthority());
    }//isDownloadsDocument

    private boolean isMediaDocument(Uri URI) {
        final String MEDIA = "com.android.providers.media.documents";
        //
        return MEDIA.equals(URI.getAuthority());
    }//isMediaDocument

    private boolean isGooglePhotosUri(Uri URI) {
        final String GOOGLE = "com.google.android.apps.photos.content";
        //
        return GOOGLE.equals(URI.getAuthority());
    }//isGooglePhotosUri

}//FileUtils
