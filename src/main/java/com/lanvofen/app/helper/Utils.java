/*
 * Static helpers over the system DownloadManager: they find a download by its source URI, or read
 * one download's status or local file URI by id. Each lookup closes its cursor before returning,
 * but both getCursor methods hand an open cursor to the caller, who must close it.
 */
package com.lanvofen.app.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

public class Utils {

    /**
     * Result of isInDownloadQueue. status is true with an id when a match is found, false with a
     * null id otherwise. Only call getDownloadIdAsLong when status is true.
     */
    public static class DownloadQueue {
        private boolean status;
        private String downloadId;


        public DownloadQueue(boolean _status, String _downloadID) {
            status = _status;
            downloadId = _downloadID;
        }

        public boolean getStatus() {
            return status;
        }

        public String getDownloadId() {
            return downloadId;
        }

        /**
         * Long.parseLong throws NumberFormatException on the null id that a false status carries.
         */
        public Long getDownloadIdAsLong() {
            return Long.parseLong(downloadId);
        }
    }

    /**
     * Returned by getStatus when no row matches the id; DownloadManager's own status values are
     * all positive, so it cannot clash with them.
     */
    static int STATUS_DEFAULT = -1;

    public static Utils.DownloadQueue isInDownloadQueue(Context _context, String _uri) {
        boolean status = false;
        String downloadId = null;
        // Unfiltered query over every download the manager returns.
        Cursor cursor = getCursor(_context);
        if (cursor != null) {
            // Scans by index, so getCursor's moveToFirst does not matter here; the first row whose
            // source URI equals _uri wins.
            for(int i = 0; i < cursor.getCount(); i++) {
                cursor.moveToPosition(i);
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_URI));
                // _uri is on the left, so a row with a null URI column simply does not match.
                if(_uri.equals(uri)) {
                    // The id is read as text from the _id column, which is why DownloadQueue keeps
                    // it as a String.
                    downloadId = cursor.getString(cursor.getColumnIndex("_id"));
                    status = true;
                    break;
                }
            }
            cursor.close();
        }
       return new DownloadQueue(status, downloadId);
    }

    public static int getStatus(Context _context, long _downloadId) {
        // Stays -1 when the cursor is null or no row has this id.
        int status = STATUS_DEFAULT;
        Cursor cursor = getCursor(_context, _downloadId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                status = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_STATUS));
            }
            cursor.close();
        }
        return status;
    }

    public static String getURI(Context _context, long _downloadId) {
        Cursor cursor = getCursor(_context, _downloadId);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                // COLUMN_LOCAL_URI holds the downloaded file's URI, which can be null before the
                // download completes.
                String uri = cursor.getString(cursor.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI));
                cursor.close();
                return uri;
            }
            cursor.close();
        }
        return null;
    }

    public static Cursor getCursor(Context _context) {
        Cursor cursor = getManager(_context).query(new DownloadManager.Query());
        if (cursor != null) {
            // Positioned on the first row, if there is one, before the caller gets the cursor.
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static Cursor getCursor(Context _context, long _downloadId) {
        // Filtered to one id, so the cursor has at most one row.
        DownloadManager.Query query = new DownloadManager.Query().setFilterById(_downloadId);
        Cursor cursor = getManager(_context).query(query);
        if (cursor != null) {
            cursor.moveToFirst();
        }
        return cursor;
    }

    public static DownloadManager getManager(Context _context) {
        return (DownloadManager) _context.getSystemService(Context.DOWNLOAD_SERVICE);
    }

}
