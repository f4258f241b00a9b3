/*
 * One file to fetch, filled from an already split line by ReadFromTokens.
 */
package com.tencent.crossworlds;

class DownloadFileRequest {
    public long fileSize;
    public String filename;
    public boolean isFullpak;
    public String localFilename;
    public String MD5;

    /**
     * Needs at least three tokens: remote name, local name and a decimal size. A fourth token sets
     * MD5, which is otherwise left unchanged.
     */
    public void ReadFromTokens(String[] tokens) {
        this.filename = tokens[0];
        this.localFilename = tokens[1];
        this.fileSize = Long.parseLong(tokens[2]);
        if (tokens.length > 3) {
            this.MD5 = tokens[3];
        }

    }
}
