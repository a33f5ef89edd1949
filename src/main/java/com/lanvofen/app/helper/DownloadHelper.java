/*
 * Singleton that starts system DownloadManager downloads and, for each caller-chosen string ID,
 * remembers the DownloadManager ID so the download can be cancelled later. init must run first,
 * since it creates that map and stores the Context. downloadFile first deletes any older copy of
 * the file. It then either keeps a queued download for the same URL, restarts one that failed, or
 * enqueues a new one. Each of these paths hands the download to ProgressUpdater.
 */
package com.lanvofen.app.helper;

import android.app.DownloadManager;
import android.content.Context;
import android.net.Uri;
import android.os.Environment;
import android.util.ArrayMap;

import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.model.FileDownloadInfo;

import java.util.Map;

public class DownloadHelper {
    private static DownloadHelper instance;
    private Context context;

    private static String DESCRIPTION = "Lanvofen";
    private int INVALID = 0;

    public static String DOWNLOAD_PATH;


    private Map<String, Long> downloadIds;

    public static DownloadHelper getInstance() {
        if (instance == null) {
            instance = new DownloadHelper();
        }
        return instance;
    }

    private DownloadHelper() {

    }

    public void init(Context context) {

        downloadIds = new ArrayMap<>();
        this.context = context;
    }


    /**
     * Returns the count that DownloadManager.remove reports, or INVALID (0) when the ID has no
     * recorded download; the ID stays in downloadIds until removeId is called.
     */
    public int cancelDownload(String id) {

        Long downloadId = downloadIds.get(id);

        int result = INVALID;

        if (downloadId != null) {

            DownloadManager downloadManager = Utils.getManager(context);
            result = downloadManager.remove(downloadId);
            ProgressUpdater.getInstance().cancelProgressUpdate(downloadId, id);
        }

        return result;
    }


    public void removeId(String id) {

        downloadIds.remove(id);

    }

    /**
     * Removes the failed download from the DownloadManager and stops its progress updates;
     * downloadFile calls this before it retries.
     */
    private void clearDownloadQueue(Utils.DownloadQueue inQueue, String id) {

        DownloadManager downloadManager = Utils.getManager(context);

        downloadManager.remove(inQueue.getDownloadIdAsLong());

        ProgressUpdater.getInstance().cancelProgressUpdate(inQueue.getDownloadIdAsLong(), id);

    }

    public void downloadFile(String id, String downloadURL, String filename) {

        FileDownloadInfo fileDownloadInfo = new FileDownloadInfo(id, downloadURL, filename);

        Utils.DownloadQueue inQueue = Utils.isInDownloadQueue(context, downloadURL);

        FileHelper.getInstance().deleteFile(filename);

        // When inQueue reports a match for this URL, the DownloadManager status of that ID picks
        // one of three cases; otherwise a new download is enqueued.
        if (inQueue.getStatus()) {

            int status = Utils.getStatus(context, inQueue.getDownloadIdAsLong());

            // A finished earlier download is not reused; because the file was just deleted, a new
            // download is enqueued.
            if (status == DownloadManager.STATUS_SUCCESSFUL) {

                HypnoApplication.sendDebugLog("Download Status Queue successful, start Download");
                startDownload(fileDownloadInfo, Utils.getManager(context));

            } else if (status == DownloadManager.STATUS_FAILED) {

                HypnoApplication.sendDebugLog("Download Status Queue failed, Restart download if the file is still in queue or download failed prior");
                clearDownloadQueue(inQueue, id);
                // The retry checks the queue again after the failed download has been removed.
                downloadFile(id, downloadURL, filename);

            } else {

                // Any other status, such as pending, running or paused, keeps the existing
                // download: progress updates resume and its ID is recorded without enqueuing
                // anything.
                ProgressUpdater.getInstance().runProgressUpdate(fileDownloadInfo, inQueue.getDownloadIdAsLong());
                downloadIds.put(fileDownloadInfo.getId(), inQueue.getDownloadIdAsLong());

            }

        } else {
            HypnoApplication.sendDebugLog("Download Status Queue unknown");

            startDownload(fileDownloadInfo, Utils.getManager(context));
        }

    }

    private void startDownload(FileDownloadInfo fileDownloadInfo, DownloadManager downloadManager) {


        HypnoApplication.sendDebugLog("start Download File " + fileDownloadInfo.debugInfo());

        long downloadID = downloadManager.enqueue(getRequest(fileDownloadInfo.getDownloadUrl(), fileDownloadInfo.getFileName(), DESCRIPTION));
        // Recorded before progress updates start, so cancelDownload can find the download by the
        // caller's ID.
        downloadIds.put(fileDownloadInfo.getId(), downloadID);
        fileDownloadInfo.setDownloadID(downloadID);


        // Each of the four rows is {parameter name, value, type tag} for the analytics event
        // logged below; the DownloadManager ID is sent as a string tagged LONG.
        String[][] startDownloadEvtParams = new String[4][3];
        startDownloadEvtParams[0][0] = "Download_Started_Content_URL";
        startDownloadEvtParams[0][1] = fileDownloadInfo.getDownloadUrl();
        startDownloadEvtParams[0][2] = "STRING";

        startDownloadEvtParams[1][0] = "Download_Started_Filename";
        startDownloadEvtParams[1][1] = fileDownloadInfo.getFileName();
        startDownloadEvtParams[1][2] = "STRING";

        startDownloadEvtParams[2][0] = "Download_User_Ad_ID";
        startDownloadEvtParams[2][1] = HypnoApplication.ONE_SIGNAL_UUID;
        startDownloadEvtParams[2][2] = "STRING";

        startDownloadEvtParams[3][0] = "Download_ID";
        startDownloadEvtParams[3][1] = Long.toString(downloadID);
        startDownloadEvtParams[3][2] = "LONG";
        HypnoApplication.googleAnalyticsAPI.logGAEvent("Download_Started", startDownloadEvtParams);

        ProgressUpdater.getInstance().runProgressUpdate(fileDownloadInfo, downloadID);

    }

    /**
     * The notification shows while the download runs, and the file is saved with the given
     * filename under the app's external files Downloads directory.
     */
    private DownloadManager.Request getRequest(String url, String filename, String description) {

        DownloadManager.Request request = new DownloadManager.Request((Uri.parse(url)));

        request.setDescription(description);
        request.setTitle(filename);
        request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);

        request.setDestinationInExternalFilesDir(this.context, Environment.DIRECTORY_DOWNLOADS, filename);


        return request;
    }


}
