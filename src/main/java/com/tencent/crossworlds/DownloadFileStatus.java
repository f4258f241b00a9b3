/*
 * Holds one download state. The Status enum lists the progress states and then the error states.
 */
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

        /**
         * True for the six Error* constants. NotStarted, Downloading, DownloadComplete and
         * Complete are not errors.
         */
        public boolean IsError() {
            if (ErrorCancelled == this) {
                return true;
            } else if (ErrorDiskFull == this) {
                return true;
            } else if (ErrorNetworkError == this) {
                return true;
            } else if (ErrorNotFound == this) {
                return true;
            } else if (ErrorMD5Mismatch == this) {
                return true;
            } else return ErrorUnknown == this;
        }
    }
}
