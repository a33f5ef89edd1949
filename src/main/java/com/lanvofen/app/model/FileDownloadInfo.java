/*
 * Holds the state of one file download, keyed by a string id: the download URL, the target file
 * name, a status string from Status, a float progress and a numeric download ID that is set after
 * construction. Equality and hashing use only the id, so two instances with the same id match in
 * sets and maps whatever their other fields hold.
 */
package com.lanvofen.app.model;

public class FileDownloadInfo {

    /**
     * Status values are plain strings, and a new instance starts as unknown until setStatus is
     * called.
     */
    public interface Status {
        String downloadStarted = "PROCESS";
        String downloadFinished = "FINISHED";
        String downloadFailed = "ERROR";
        String unknown = "UNKNOWN";

    }

    private String id;
    private String downloadUrl;
    private String fileName;
    private String status;
    private float progress;
    private long downloadID;
    private boolean startInfoProcessed = false;

    public FileDownloadInfo(String id, String downloadUrl, String fileName) {
        this.id = id;
        this.downloadUrl = downloadUrl;
        this.fileName = fileName;
        status = Status.unknown;
        progress = 0f;
    }

    public String getId() {
        return id;
    }

    public long getDownloadID() {
        return downloadID;
    }

    public void setDownloadID(long downloadID) {
        this.downloadID = downloadID;
    }

    /**
     * The stored float is widened to double on return, so callers get the same value in a wider
     * type.
     */
    public double getProgress() {
        return progress;
    }

    public String getDownloadUrl() {
        return downloadUrl;
    }

    public String getStatus() {
        return status;
    }

    public boolean getStartInfoProcessed() {
        return startInfoProcessed;
    }

    public void setProgress(float progress) {
        this.progress = progress;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public void setStartInfoProcessed(boolean processed) {
        this.startInfoProcessed = processed;
    }

    public String getFileName() {
        return fileName;
    }

    public String debugInfo() {
        return "FileDownloadInfo ID:" + id + " DownloadURL: " + this.downloadUrl + " Filename: " + fileName + " Status: " + status + " Progress: " + progress;
    }

    /**
     * This method and hashCode both call methods on id, so id must be non-null for equality and
     * hashing to work.
     */
    public boolean equals(Object obj) {
        if (!(obj instanceof FileDownloadInfo))
            return false;
        FileDownloadInfo fdi = (FileDownloadInfo)obj;
        return this.getId().equals(fdi.getId());
    }

    public int hashCode() {
        return id.hashCode();
    }

}
