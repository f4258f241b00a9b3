package com.tencent.crossworlds;

class DownloadFileStatus {
    public Status status;

    public enum Status
    {
        NotStarted,
        Downloading,
        DownloadComplete,
        Complete,
        ErrorCancelled,
        ErrorDiskFull,
        ErrorNetworkError,
        ErrorNotFound,
        ErrorMD5Mismatch,
        ErrorUnknown;

        Status() {
        }

        /**
         * True for the six Error values only. NotStarted, Downloading, DownloadComplete and
         * Complete are not errors. A new Error value must be added here as well.
         */
        public boolean IsError() {
            if (DownloadFileStatus.Status.ErrorCancelled == this) {
                return true;
            } else if (DownloadFileStatus.Status.ErrorDiskFull == this) {
                return true;
            } else if (DownloadFileStatus.Status.ErrorNetworkError == this) {
                return true;
            } else if (DownloadFileStatus.Status.ErrorNotFound == this) {
                return true;
            } else if (DownloadFileStatus.Status.ErrorMD5Mismatch == this) {
                return true;
            } else return DownloadFileStatus.Status.ErrorUnknown == this;
        }
    }
}
