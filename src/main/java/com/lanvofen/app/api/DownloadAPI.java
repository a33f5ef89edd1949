/*
 * Connects download commands from the JavaScript side to DownloadHelper and sends progress back as
 * JsCommand replies through ApiExecutor. downloadFile stores each NativeCommand under its id in
 * downloadCommands; DownloadHelper's progress then arrives as downloadUpdate MessageEvents on the
 * EventBus, and onEventMainThread either holds them (if the id is paused) or passes them to
 * downloadUpdate. From there sendDownloadInfo finds the stored command, appends the reply fields
 * for the status and logs an analytics event for terminal statuses. Pause and resume work only
 * through the pauseCommands and tempDownloadInfo maps, and cancelDownload replies directly with
 * the helper's result.
 */
package com.lanvofen.app.api;

import android.util.ArrayMap;
import android.util.Log;

import com.lanvofen.app.HypnoApplication;
import com.lanvofen.app.helper.DownloadHelper;
import com.lanvofen.app.model.EventType;
import com.lanvofen.app.model.FileDownloadInfo;
import com.lanvofen.app.model.JsCommand;
import com.lanvofen.app.model.MessageEvent;
import com.lanvofen.app.model.NativeCommand;

import java.util.Calendar;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class DownloadAPI {
    /**
     * Value DownloadHelper.cancelDownload returns on success; any other return counts as a failed
     * cancel.
     */
    private int RESULT_OK = 1;
    /**
     * Maps a download id to the command that started it, whose JsCommand carries every progress
     * reply for that id; entries leave only on ERROR or FINISHED in downloadUpdate.
     */
    private Map<String, NativeCommand> downloadCommands = new ArrayMap<>();
    /**
     * The presence of an id as a key is the whole pause flag; the stored command is not read
     * again.
     */
    private Map<String, NativeCommand> pauseCommands = new ArrayMap<>();
    /**
     * Keeps only the newest update per paused id, because put replaces the earlier one, so resume
     * replays a single, latest update.
     */
    private Map<String, FileDownloadInfo> tempDownloadInfo = new ArrayMap<>();

    /**
     * Registration happens on construction, so every instance created receives each posted event.
     */
    public DownloadAPI() {
        EventBus.getDefault().register(this);
    }

    /**
     * With no threadMode given, EventBus calls this on the posting thread; the method name does
     * not choose the thread.
     */
    @Subscribe
    public void onEventMainThread(MessageEvent messageEvent) {
        if (messageEvent.getType() == EventType.downloadUpdate) {

            // Assumes every downloadUpdate event carries a FileDownloadInfo payload; any other
            // payload throws ClassCastException.
            FileDownloadInfo obj = (FileDownloadInfo) messageEvent.getPayLoad();
            String id = obj.getId();


            // Example: PROCESS 40% then PROCESS 55% arriving while paused leaves only the 55%
            // update buffered; a FINISHED update is buffered too, so its command stays in
            // downloadCommands until resume.
            if (idIsPaused(id)) {
                tempDownloadInfo.put(id, obj);
            } else {
                downloadUpdate(obj);
            }
        }
    }


    private boolean idIsPaused(String id) {
        return this.pauseCommands.containsKey(id);
    }


    /**
     * Replies false when the id has no active download or is already paused, and true after
     * marking it paused; pausing only stops replies, the download itself keeps running.
     */
    public void pauseDownloadProgress(NativeCommand cmd) {
        String id = (String) cmd.methodParameters[0];

        if (!this.downloadCommands.containsKey(id) || this.pauseCommands.containsKey(id)) {
            sendPauseProgress(cmd, false);
        } else {
            //Add id to pause list
            this.pauseCommands.put(id, cmd);

            sendPauseProgress(cmd, true);
        }
    }

    /**
     * Reply layout is [id, pause result]; the id is read again from the command rather than passed
     * in.
     */
    private void sendPauseProgress(NativeCommand cmd, boolean pause) {
        String id = (String) cmd.methodParameters[0];
        JsCommand jsCommand = cmd.getJsCommand();
        jsCommand.getParams().add(id);
        jsCommand.getParams().add(pause);
        executeCommand(jsCommand);
    }


    /**
     * No reply is sent for the resume command itself; the only visible effect is the replayed
     * update, if one was buffered.
     */
    public void resumeDownloadProgress(NativeCommand cmd) {
        String id = (String) cmd.methodParameters[0];

        //Remove from pause list
        this.pauseCommands.remove(id);

        // When nothing was buffered during the pause, the next live update is the first one sent.
        if (this.tempDownloadInfo.containsKey(id)) {
            FileDownloadInfo obj = this.tempDownloadInfo.get(id);

            //Remove from temp map
            this.tempDownloadInfo.remove(id);

            //Resume download event
            this.downloadUpdate(obj);

        }

    }


    /**
     * Expects parameters [id, url, fileName]; replies [id, true or false] and logs an analytics
     * event for both outcomes. The id stays in downloadCommands, so later updates for it can still
     * be relayed.
     */
    public void cancelDownload(NativeCommand cmd) {
        String id = (String) cmd.methodParameters[0];
        String downloadUrl = (String) cmd.methodParameters[1];
        String fileName = (String) cmd.methodParameters[2];

        int result = DownloadHelper.getInstance().cancelDownload(id);
        JsCommand jsCommand = cmd.getJsCommand();
        jsCommand.getParams().add(id);
        // Each of the four rows is [name, value, type]; the id is tagged "LONG" though passed as
        // its string form.
        String[][] gaParams = new String[4][3];
        gaParams[0][0] = "Download_Started_Content_URL";
        gaParams[0][1] = downloadUrl;
        gaParams[0][2] = "STRING";
        gaParams[1][0] = "Download_Started_Filename";
        gaParams[1][1] = fileName;
        gaParams[1][2] = "STRING";
        gaParams[2][0] = "Download_User_Ad_ID";
        gaParams[2][1] = HypnoApplication.ONE_SIGNAL_UUID;
        gaParams[2][2] = "STRING";
        gaParams[3][0] = "Download_ID";
        gaParams[3][1] = id;
        gaParams[3][2] = "LONG";
        if (result == this.RESULT_OK) {
            jsCommand.getParams().add(true);
            HypnoApplication.googleAnalyticsAPI.logGAEvent("Download_Cancel_Sucess", gaParams);
        } else {
            jsCommand.getParams().add(false);
            HypnoApplication.googleAnalyticsAPI.logGAEvent("Download_Cancel_Failed", gaParams);
        }

        executeCommand(jsCommand);
    }

    /**
     * The id may arrive as a non-String, such as a number from JavaScript; String.valueOf then
     * cuts it at the first dot, e.g. 42.0 becomes "42.0" and then "42", and 12.5 becomes "12".
     */
    public void downloadFile(NativeCommand cmd) throws Exception {
        String id;
        try {
            id = (String) cmd.methodParameters[0];
        } catch (ClassCastException ex) {
            id = String.valueOf(cmd.methodParameters[0]);
            if (id.contains(".")) {
                id = id.split("\\.")[0];
            }
        }

        // Example: "file.mp3" becomes "file.mp3?timestamp=N" and "file.mp3?x=1" becomes
        // "file.mp3?x=1&timestamp=N", N being the current time in milliseconds.
        String url = (String) cmd.methodParameters[1];
        String fileName = (String) cmd.methodParameters[2];
        //Add a timestamp to the url, after its own query parameters if it has any.
        url += (url.contains("?") ? "&" : "?") + "timestamp=" + Calendar.getInstance().getTimeInMillis();

        // Stored before the helper is called so updates raised during the call can find the
        // command; a repeated id replaces the earlier command.
        this.downloadCommands.put(id, cmd);

        DownloadHelper.getInstance().downloadFile(id, url, fileName);
    }

    /**
     * The reply must be sent before the removal below, since sendDownloadInfo looks the command up
     * by id and would find nothing afterwards.
     */
    public void downloadUpdate(FileDownloadInfo obj) {
        sendDownloadInfo(obj);

        //Once the download has ended with an error or finished, forget its command
        if ("ERROR".equals(obj.getStatus()) || "FINISHED".equals(obj.getStatus())) {
            this.downloadCommands.remove(obj.getId());
        }
    }


    /**
     * Reply layouts: PROCESS [id, status, progress], ERROR [id, status, "ERR_DOWNLOAD_FAILED"],
     * UNKNOWN [id, status, "UNKNOWN_ERROR"], FINISHED [id, status]. Any other status sends the
     * JsCommand with no fields added; an id with no stored command only logs.
     */
    private void sendDownloadInfo(FileDownloadInfo obj) {

        NativeCommand nativeCommand = this.downloadCommands.get(obj.getId());

        if (nativeCommand != null) {
            JsCommand jsCommand = nativeCommand.getJsCommand();
            // Filled only by the three terminal cases, each with the same four rows as
            // cancelDownload.
            String[][] gaParams = new String[4][3];
            switch (obj.getStatus()) {
                case "PROCESS":
                    jsCommand.getParams().add(obj.getId());
                    jsCommand.getParams().add(obj.getStatus());
                    jsCommand.getParams().add(obj.getProgress());
                    break;
                case "ERROR":
                    // Terminal statuses also clear the id inside DownloadHelper; PROCESS leaves it
                    // there.
                    DownloadHelper.getInstance().removeId(obj.getId());
                    jsCommand.getParams().add(obj.getId());
                    jsCommand.getParams().add(obj.getStatus());
                    jsCommand.getParams().add("ERR_DOWNLOAD_FAILED");
                    gaParams[0][0] = "Download_Started_Content_URL";
                    gaParams[0][1] = obj.getDownloadUrl();
                    gaParams[0][2] = "STRING";
                    gaParams[1][0] = "Download_Started_Filename";
                    gaParams[1][1] = obj.getFileName();
                    gaParams[1][2] = "STRING";
                    gaParams[2][0] = "Download_User_Ad_ID";
                    gaParams[2][1] = HypnoApplication.ONE_SIGNAL_UUID;
                    gaParams[2][2] = "STRING";
                    gaParams[3][0] = "Download_ID";
                    // The row uses the numeric download id, not the string id used as the map key.
                    gaParams[3][1] = Long.toString(obj.getDownloadID());
                    gaParams[3][2] = "LONG";
                    HypnoApplication.googleAnalyticsAPI.logGAEvent("Download_Failed_JS", gaParams);
                    break;

                case "UNKNOWN":
                    DownloadHelper.getInstance().removeId(obj.getId());
                    jsCommand.getParams().add(obj.getId());
                    jsCommand.getParams().add(obj.getStatus());
                    jsCommand.getParams().add("UNKNOWN_ERROR");
                    gaParams[0][0] = "Download_Started_Content_URL";
                    gaParams[0][1] = obj.getDownloadUrl();
                    gaParams[0][2] = "STRING";
                    gaParams[1][0] = "Download_Started_Filename";
                    gaParams[1][1] = obj.getFileName();
                    gaParams[1][2] = "STRING";
                    gaParams[2][0] = "Download_User_Ad_ID";
                    gaParams[2][1] = HypnoApplication.ONE_SIGNAL_UUID;
                    gaParams[2][2] = "STRING";
                    gaParams[3][0] = "Download_ID";
                    gaParams[3][1] = Long.toString(obj.getDownloadID());
                    gaParams[3][2] = "LONG";
                    HypnoApplication.googleAnalyticsAPI.logGAEvent("Download_Failed_Unknown_JS", gaParams);
                    break;

                case "FINISHED":


                    DownloadHelper.getInstance().removeId(obj.getId());
                    jsCommand.getParams().add(obj.getId());
                    jsCommand.getParams().add(obj.getStatus());
                    gaParams[0][0] = "Download_Started_Content_URL";
                    gaParams[0][1] = obj.getDownloadUrl();
                    gaParams[0][2] = "STRING";
                    gaParams[1][0] = "Download_Started_Filename";
                    gaParams[1][1] = obj.getFileName();
                    gaParams[1][2] = "STRING";
                    gaParams[2][0] = "Download_User_Ad_ID";
                    gaParams[2][1] = HypnoApplication.ONE_SIGNAL_UUID;
                    gaParams[2][2] = "STRING";
                    gaParams[3][0] = "Download_ID";
                    gaParams[3][1] = Long.toString(obj.getDownloadID());
                    gaParams[3][2] = "LONG";
                    HypnoApplication.googleAnalyticsAPI.logGAEvent("Download_Success_JS", gaParams);
                    break;
            }


            executeCommand(jsCommand);
        } else {
            Log.d("tag", "Did not found native command for url: " + obj.getDownloadUrl());
        }
    }

    /**
     * Builds a reply in the same [id, "ERROR", code] shape as a failed download, with
     * "ERR_PERMISSION_DENIED" as the code.
     */
    private void sendPermissionDeniedError(NativeCommand cmd) {
        JsCommand jsCommand = cmd.getJsCommand();
        jsCommand.getParams().add(cmd.methodParameters[0]);
        jsCommand.getParams().add("ERROR");
        jsCommand.getParams().add("ERR_PERMISSION_DENIED");
        executeCommand(jsCommand);
    }

    /**
     * Every reply in this class passes through here to the ApiExecutor singleton.
     */
    private void executeCommand(JsCommand jsCommand) {
        ApiExecutor.getInstance().executeCommand(jsCommand);
    }
}
