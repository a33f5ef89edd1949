/*
 * Singleton that reads audio entries from the external MediaStore and wraps each as a
 * MediaStoreSong with its ID, album, artist, title, file path and content URI. Both queries use
 * the Activity stored in ActivityHelper, so setActivity must have been called first. getAllSongs
 * lists every row the content resolver returns, while getSongWithId looks up a single row by ID.
 */
package com.lanvofen.app.helper;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import com.lanvofen.app.model.MediaStoreSong;

import java.util.ArrayList;
import java.util.List;

public class MediaStoreHelper {

    private static MediaStoreHelper instance;

    /**
     * Replaced by a new list on each getAllSongs call, so a list returned earlier is not changed
     * by later calls.
     */
    private ArrayList<MediaStoreSong> arrayList;

    public static MediaStoreHelper getInstance() {

        if (instance == null) {
            instance = new MediaStoreHelper();
        }

        return instance;
    }

    private MediaStoreHelper() {

    }


    public List<MediaStoreSong> getAllSongs() {

        arrayList= new ArrayList<>();

        Uri uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;

        String selection = null;
        String[] selectionArgs = null;
        String sortOrder = null;


        Context context = ActivityHelper.getInstance().getActivity();
        ContentResolver contentResolver = context.getContentResolver();
        // A null projection, selection and sort order return all columns of all rows in the
        // provider's order.
        Cursor cursor = contentResolver.query(uri, null, selection, selectionArgs, sortOrder);

        // A null cursor and an empty result both end with the empty list being returned.
        if (cursor == null) {
            // query failed, handle error.
        } else if (!cursor.moveToFirst()) {
            // no media on the device
        } else {
            // Column indexes are read once before the loop, since they are the same for every row.
            int idIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
            int albumIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM);
            int artistindex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
            int titleindex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE);
            int pathindex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA);
            do {
                long thisid = cursor.getLong(idIndex);

                String album = cursor.getString(albumIndex);
                String artist = cursor.getString(artistindex);
                String title = cursor.getString(titleindex);
                String data = cursor.getString(pathindex);


                // For example, ID 42 gives the collection URI with /42 appended.
                Uri itemUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                                thisid);


                arrayList.add(new MediaStoreSong(Long.toString(thisid), album, artist, title, data, itemUri));

            } while (cursor.moveToNext());
        }
        if (cursor != null) {
            cursor.close();
        }

        return arrayList;

    }




    public MediaStoreSong getSongWithId(String songId) {

        Uri songURI = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        String[] projection = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.AudioColumns.ALBUM,
                MediaStore.Audio.AudioColumns.DATA};
        String selection = MediaStore.Audio.Media._ID + "=?";
        String[] selectionArgs = {songId};

        Context context = ActivityHelper.getInstance().getActivity();

        // The ID is passed as a selection argument rather than joined into the where clause.
        Cursor cursor = context.getContentResolver().query(songURI, projection, selection, selectionArgs, null);

        String album = null;
        String artist = null;
        String title = null;
        String data = null;

        // With no matching row the four text fields stay null, but a MediaStoreSong is still
        // returned for the requested ID.
        if(cursor != null && cursor.getCount() > 0) {
            cursor.moveToPosition(0);
            album = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ALBUM));
            artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.ARTIST));
            title = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Media.TITLE));
            data = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DATA));
        }

        if (cursor != null) {
            cursor.close();
        }

        // The URI is built from the ID string as given, whether or not a row was found.
        Uri itemUri = Uri.withAppendedPath(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, songId);

        return new MediaStoreSong(songId, album, artist, title, data, itemUri);
    }

}
