/*
 * Watches DownloadManager downloads and reports their state as EventBus downloadUpdate events
 * carrying the FileDownloadInfo. runProgressUpdate starts one polling thread for each info not
 * already watched. That thread reads the download's status every 500 ms and posts PROCESS updates
 * with the byte fraction. On success it moves the file into the internal folder, removes the
 * download from the manager and posts FINISHED, while a failed or vanished download posts ERROR or
 * UNKNOWN instead. fileInfos marks which infos are watched, runningProgressUpdates lets callers
 * end a thread, both are shared with the polling threads, and init must supply a Context first.
 */
package com.lanvofen.app.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;

import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.FileDownloadInfo;
import com.lanvofen.app.model.MessageEvent;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.greenrobot.eventbus.EventBus;

public class ProgressUpdater {

    private static ProgressUpdater instance;

    private Context context;
    /**
     * Pause between two polls of one download.
     */
    private int PROGRESS_REFRESH_TIMEOUT = 500; // ms
    /**
     * Sentinel meaning no progress value; postUpdate leaves the stored progress untouched when it
     * is given this.
     */
    public float INVALID_PROGRESS = -9999f;
    /**
     * Decimal places kept by getDownloadProgress.
     */
    private int PROGRESS_DECIMALS = 5;
    /**
     * Infos being watched, compared with FileDownloadInfo.equals; a copy-on-write list lets
     * polling threads remove entries while cancelProgressUpdate iterates, without a
     * ConcurrentModificationException.
     */
    private List<FileDownloadInfo> fileInfos = new CopyOnWriteArrayList<FileDownloadInfo>();
    /**
     * Per-download loop flag. Setting it false makes the thread exit at its next check without
     * posting a final event. Shared by the polling threads and their callers.
     */
    private Map<Long, Boolean> runningProgressUpdates = new ConcurrentHashMap<Long, Boolean>();

    public static ProgressUpdater getInstance() {
        if (instance == null) {
            instance = new ProgressUpdater();
        }
        return instance;
    }

    private ProgressUpdater() {

    }

    public void init(Context _context) {
        context = _context;
    }

    public void stopProgressUpdate(long downloadId) {
        // The false entry is not removed here, so a later runProgressUpdate for this downloadId
        // keeps it through putIfAbsent and leaves its loop before the first poll.
        runningProgressUpdates.put(downloadId, false);
    }

    /**
     * Stops polling and drops the watched info with this id, so the same item can be
     * watched again later.
     */
    public void cancelProgressUpdate(long downloadId, String id){

        stopProgressUpdate(downloadId);
        FileDownloadInfo findExistingInfo = null;

        // Matched by id string rather than equals, and then that exact object is removed.
        for(FileDownloadInfo info: fileInfos){
            if(info.getId().equals(id)){
               findExistingInfo = info;
                break;
            }
        }

        // item currently in queue, remove now
        if (findExistingInfo != null) {
            fileInfos.remove(findExistingInfo);
        }
    }

    public void runProgressUpdate(FileDownloadInfo fileDownloadInfo, long downloadId) {
        // An info already in fileInfos is already being polled, so no second thread starts for it.
        if (!updateRunning(fileDownloadInfo)) {
            // Added before the thread starts, so a repeat call with the same info returns at the
            // check above.
            fileInfos.add(fileDownloadInfo);
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // A stop asked for before this thread ran is kept.
                    runningProgressUpdates.putIfAbsent(downloadId, true);
                    // A flag removed by another watcher of the same download ends this one too.
                    while (Boolean.TRUE.equals(runningProgressUpdates.get(downloadId))) {
                        // Read once per poll, so the branches below see the same status.
                        int status = Utils.getStatus(context, downloadId);
                        // The file is moved before the download is removed from the manager,
                        // because removing a completed download deletes its downloaded file.
                        if (status == DownloadManager.STATUS_SUCCESSFUL) {
                            HypnoApplication.sendDebugLog("download successful, move file " + fileDownloadInfo.debugInfo());
                            // Four analytics parameters, each a triple of name, value and type.
                            String[][] params = new String[4][3];
                            params[0][0] = "Download_Started_Content_URL";
                            params[0][1] = fileDownloadInfo.getDownloadUrl();
                            params[0][2] = "STRING";
                            params[1][0] = "Download_Started_Filename";
                            params[1][1] = fileDownloadInfo.getFileName();
                            params[1][2] = "STRING";
                            params[2][0] = "Download_User_Ad_ID";
                            params[2][1] = HypnoApplication.ONE_SIGNAL_UUID;
                            params[2][2] = "STRING";
                            params[3][0] = "Download_ID";
                            params[3][1] = Long.toString(downloadId);
                            params[3][2] = "LONG";
                            HypnoApplication.googleAnalyticsAPI.logGAEvent("Download_Success", params);
                            HypnoApplication.googleAnalyticsAPI.logGAEvent("Move_File_Start", params);
                            fileInfos.remove(fileDownloadInfo);

                            // Local file URI of the finished download, null if its row is already
                            // gone.
                            String path = Utils.getURI(context, downloadId);
                            FileHelper.getInstance().moveFileFromDownloadsToInternalFolder(path, fileDownloadInfo.getFileName());
                            HypnoApplication.googleAnalyticsAPI.logGAEvent("Move_File_Finished", params);
                            Utils.getManager(context).remove(downloadId);
                            // The flag is removed rather than set to false, so this download id
                            // can be polled again later.
                            runningProgressUpdates.remove(downloadId);

                            // Posted last, after the move call has returned and the download has
                            // been removed.
                            postUpdate(fileDownloadInfo, "FINISHED", INVALID_PROGRESS);
                            return;
                        } else if (status == DownloadManager.STATUS_FAILED) {
                            HypnoApplication.sendDebugLog("download failed " + fileDownloadInfo.debugInfo());
                            String[][] params = new String[4][3];
                            params[0][0] = "Download_Started_Content_URL";
                            params[0][1] = fileDownloadInfo.getDownloadUrl();
                            params[0][2] = "STRING";
                            params[1][0] = "Download_Started_Filename";
                            params[1][1] = fileDownloadInfo.getFileName();
                            params[1][2] = "STRING";
                            params[2][0] = "Download_User_Ad_ID";
                            params[2][1] = HypnoApplication.ONE_SIGNAL_UUID;
                            params[2][2] = "STRING";
                            params[3][0] = "Download_ID";
                            params[3][1] = Long.toString(downloadId);
                            params[3][2] = "LONG";
                            HypnoApplication.googleAnalyticsAPI.logGAEvent("Download_Failed", params);

                            // ERROR is posted before the cleanup, while FINISHED is posted after
                            // it.
                            postUpdate(fileDownloadInfo, "ERROR", INVALID_PROGRESS);
                            fileInfos.remove(fileDownloadInfo);
                            Utils.getManager(context).remove(downloadId);
                            runningProgressUpdates.remove(downloadId);
                            return;
                        } else if (status == Utils.STATUS_DEFAULT) {
                            // The row no longer exists, e.g. the user removed the download.
                            postUpdate(fileDownloadInfo, "UNKNOWN", INVALID_PROGRESS);
                            fileInfos.remove(fileDownloadInfo);
                            runningProgressUpdates.remove(downloadId);
                            return;
                        } else {
                            // Any other status counts as in progress, including pending and
                            // paused.
                            postUpdate(fileDownloadInfo, "PROCESS", getDownloadProgress(downloadId));
                            // Sleep errors are swallowed, so an interrupt only cuts one pause
                            // short and polling goes on.
                            sleep(PROGRESS_REFRESH_TIMEOUT);
                        }
                    }
                }
            }).start();
        }
    }

    private boolean updateRunning(FileDownloadInfo fileInfo) {
        return fileInfos.contains(fileInfo);
    }

    private void postUpdate(FileDownloadInfo fileInfo, String _status, float progress) {
        // The status is set on the shared info object itself, so each event carries the same live
        // object that this thread keeps changing.
        fileInfo.setStatus(_status);
        if (progress != INVALID_PROGRESS) {
            fileInfo.setProgress(progress);
        }
        HypnoApplication.sendDebugLog("download status: " + fileInfo.debugInfo());
        EventBus.getDefault().post(new MessageEvent(EventType.downloadUpdate, fileInfo));
    }

    /**
     * Fraction of bytes received, rounded half-up to 5 decimals. For example, 1 of 3 bytes gives
     * 0.33333. With no row, or a total size not yet known, it returns INVALID_PROGRESS
     * unchanged, so postUpdate skips it.
     */
    private float getDownloadProgress(long _downloadID) {
        float progress = INVALID_PROGRESS;
        Cursor cursor = Utils.getCursor(context, _downloadID);
        if (cursor != null && cursor.moveToFirst()) {
            int bytesDownloaded = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
            int totalSize = cursor.getInt(cursor.getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));
            // Guards against division by zero and against the -1 DownloadManager reports before
            // the size is known.
            if (totalSize > 0) {
                progress = (float) bytesDownloaded / totalSize;
            }
        }
        if (cursor != null) {
            cursor.close();
        }

        // Rounding example: 2 of 3 bytes gives 0.66667. The sentinel -9999 has an exact float
        // form, so it comes back through BigDecimal as the same float.
        return new BigDecimal(progress).setScale(PROGRESS_DECIMALS, RoundingMode.HALF_UP).floatValue();
    }

    private void sleep(int millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }
}
