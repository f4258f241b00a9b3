/*
 * Checked exception that carries the file being downloaded and its failing Status. The message
 * joins the two, for example "... a.pak / ErrorNotFound".
 */
package com.tencent.crossworlds;

class DownloadException extends Exception {
    public String downloadingFile;
    public DownloadFileStatus.Status status;

    DownloadException(String downloadingFile, DownloadFileStatus.Status status) {
        super("Exception occured while downloading: " + downloadingFile + " / " + status.toString());
        this.status = status;
        this.downloadingFile = downloadingFile;
    }
}
