/*
 * A plain holder for one stored download task, moved between DownLoadManager and the database row.
 */
package com.evdelix.download.dbcontrol.bean;

/**
 * One download task as it is stored: its id, where it comes from and goes, and how far it got.
 */
public class SQLDownLoadInfo {
    private String taskID;
    private String url;
    private String fileName;
    /**
     * Set by DownLoadManager to the finished file's path, even while the download is incomplete.
     */
    private String filePath;
    /**
     * 0 when the server sent no content length.
     */
    private long fileSize;
    /**
     * Bytes in the temp file so far, counting the resumed offset.
     */
    private long downloadSize;

    public void setTaskID(String taskID) {
        this.taskID = taskID;
    }

    public String getTaskID() {
        return taskID;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public String getFileName() {
        return fileName;
    }

    public void setFilePath(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }

    public void setFileSize(long fileSize) {
        this.fileSize = fileSize;
    }

    public long getFileSize() {
        return fileSize;
    }

    public void setDownloadSize(long downloadSize) {
        this.downloadSize = downloadSize;
    }

    public long getDownloadSize() {
        return downloadSize;
    }
}
