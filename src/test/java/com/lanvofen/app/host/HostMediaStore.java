/*
 * Serves a list of songs through a ContentProvider registered under MediaStore's authority, so the
 * app's content queries on that authority read rows from this list. A run calls install, then
 * chains add for each song. Each query builds a fresh cursor over the list, filtered by id when a
 * selection is given. Only reads are served: insert, delete and update throw.
 */
package com.lanvofen.app.host;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.shadows.ShadowContentResolver;

/** The device's MediaStore provider with the songs that a run puts on it. */
public class HostMediaStore extends ContentProvider {

    /**
     * The column order matches the order in which add stores each song's fields, so a song array
     * goes into a cursor row unchanged.
     */
    private static final String[] COLUMNS = {MediaStore.Audio.Media._ID, MediaStore.Audio.Media.ALBUM,
            MediaStore.Audio.Media.ARTIST, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA};
    /**
     * Songs in the order they were added; a repeated id is kept, and a query by that id returns
     * every row with it.
     */
    private final List<Object[]> songs = new ArrayList<>();

    /** Registers the provider for MediaStore's authority. */
    public static HostMediaStore install() {
        HostMediaStore store = new HostMediaStore();
        // Registering on Robolectric's resolver routes queries on MediaStore.AUTHORITY to this
        // instance.
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, store);
        return store;
    }

    public HostMediaStore add(long id, String album, String artist, String title, String path) {
        songs.add(new Object[] {id, album, artist, title, path});
        return this;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    /** All songs, or the one whose id the selection "_id=?" asks for. */
    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (Object[] song : songs) {
            // Any non-null selection is read as an id match against selectionArgs[0], whatever its
            // text. The id is compared as a string, so song id 7 matches the argument "7". The
            // uri, projection and sort order are ignored, so every row carries all five columns.
            if (selection == null || String.valueOf(song[0]).equals(selectionArgs[0])) {
                cursor.addRow(song);
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
