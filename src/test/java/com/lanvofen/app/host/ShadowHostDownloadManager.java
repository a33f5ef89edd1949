/*
 * Extends Robolectric's DownloadManager shadow so the host drives each transfer by hand. progress
 * marks a request running with byte counts, finish writes the bytes to the request's destination
 * and marks it successful, and fail marks it failed. query copies the parent's rows into a
 * MatrixCursor, changing only a zero total size to -1. All five methods are synchronized on the
 * shadow, so a query from a download polling thread never sees a request half updated by progress
 * or finish.
 */
package com.lanvofen.app.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.database.Cursor;
import android.database.MatrixCursor;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * DownloadManager as the system answers it: its query cursor can be positioned anywhere, the size
 * of a transfer not yet begun is -1, and the host plays the transfer itself (progress, the written
 * file and its end).
 */
@Implements(DownloadManager.class)
public class ShadowHostDownloadManager extends ShadowDownloadManager {

    /**
     * The columns query returns, in the order each row is filled below.
     */
    private static final String[] COLUMNS = {DownloadManager.COLUMN_ID, DownloadManager.COLUMN_URI,
            DownloadManager.COLUMN_LOCAL_URI, DownloadManager.COLUMN_STATUS, DownloadManager.COLUMN_TOTAL_SIZE_BYTES,
            DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR, DownloadManager.COLUMN_TITLE};

    @Implementation
    @Override
    protected synchronized Cursor query(DownloadManager.Query query) {
        // The parent's rows are copied out and its cursor closed, so the caller gets a
        // MatrixCursor that can move to any position.
        Cursor rows = super.query(query);
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        for (boolean more = rows.moveToFirst(); more; more = rows.moveToNext()) {
            // A total of 0 stands for a transfer not yet begun and is reported as -1, so a request
            // with no progress call reads a total of -1.
            long total = rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            cursor.addRow(new Object[] {rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_ID)),
                    rows.getString(rows.getColumnIndex(DownloadManager.COLUMN_URI)),
                    rows.getString(rows.getColumnIndex(DownloadManager.COLUMN_LOCAL_URI)),
                    rows.getInt(rows.getColumnIndex(DownloadManager.COLUMN_STATUS)),
                    total == 0 ? -1 : total,
                    rows.getLong(rows.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR)),
                    rows.getString(rows.getColumnIndex(DownloadManager.COLUMN_TITLE))});
        }
        rows.close();
        return cursor;
    }

    @Implementation
    @Override
    protected synchronized int remove(long... ids) {
        // Overridden only to take the shadow's lock, so a removal never interleaves with a query
        // or a progress update.
        return super.remove(ids);
    }

    /** The transfer goes on: so many of so many bytes. */
    public synchronized void progress(long id, long bytesSoFar, long totalBytes) {
        // The id is the one DownloadManager returned on enqueue, as AppHost.downloadId finds it by
        // title.
        ShadowRequest request = shadowOf(getRequest(id));
        request.setStatus(DownloadManager.STATUS_RUNNING);
        request.setTotalSize(totalBytes);
        request.setBytesSoFar(bytesSoFar);
    }

    /** The transfer ends: the file is written at the request's destination. */
    public synchronized void finish(long id, byte[] content) throws IOException {
        ShadowRequest request = shadowOf(getRequest(id));
        // The destination is the path of the request's destination Uri. Missing parent folders are
        // made first, and an existing file is overwritten.
        File file = new File(request.getDestination().getPath());
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
        // The total and the bytes so far both become the content's length, for example 2048 for a
        // 2 KB file, so a query reads the transfer as complete.
        request.setTotalSize(content.length);
        request.setBytesSoFar(content.length);
        request.setStatus(DownloadManager.STATUS_SUCCESSFUL);
    }

    /**
     * Only the status changes; the sizes from the last progress call stay as they were.
     */
    public synchronized void fail(long id) {
        shadowOf(getRequest(id)).setStatus(DownloadManager.STATUS_FAILED);
    }
}
