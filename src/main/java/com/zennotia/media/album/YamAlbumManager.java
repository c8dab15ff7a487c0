/*
 * Lists the device's photos and videos from the media store as YamAlbumModel items, newest first.
 * It also asks the media scanner to index a given file so that a later listing includes it. One
 * shared instance serves every caller and holds no state of its own.
 */
package com.zennotia.media.album;

import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

/**
 * The device's photos and videos, as the media store lists them.
 */
public class YamAlbumManager {

    private static YamAlbumManager instance;

    /**
     * Makes the instance on the first call. The second check runs while the class lock is held, so
     * a thread that waited on the lock reuses the instance another thread has just made.
     */
    public static YamAlbumManager getInstance() {
        if (instance == null) {
            synchronized (YamAlbumManager.class) {
                if (instance == null) {
                    instance = new YamAlbumManager();
                }
            }
        }
        return instance;
    }

    private YamAlbumManager() {

    }

    /**
     * Photos and videos, newest first.
     */
    public List<YamAlbumModel> getMedia(Context context) {
        List<YamAlbumModel> models = new ArrayList<>();
        String[] projection = {MediaStore.Files.FileColumns.DATA, MediaStore.Files.FileColumns.MEDIA_TYPE};
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=? OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=?";
        String[] args = {String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE),
                String.valueOf(MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO)};
        // A null cursor gives an empty list. Try-with-resources accepts null and closes a real
        // cursor once the loop ends.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Files.getContentUri("external"),
                projection, selection, args, MediaStore.Files.FileColumns.DATE_ADDED + " DESC")) {
            while (cursor != null && cursor.moveToNext()) {
                // Columns are read by their place in the projection: 0 is the path and 1 the media
                // type. A video becomes type 2 and every other row type 1.
                boolean isVideo = cursor.getInt(1) == MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
                models.add(new YamAlbumModel(cursor.getString(0), isVideo ? 2 : 1));
            }
        }
        return models;
    }

    /**
     * Has a new file scanned into the media store, so that the album lists it.
     */
    public void updateMedia(Context context, String path) {
        // No MIME types and no completion callback are passed, so the caller is never told when
        // the scan ends.
        MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
    }
}
