/*
 * Computes a file's MD5 on its own thread and compares it with an expected hex digest. run() sets
 * MD5, isMD5Matched and lastException, so they are meaningful only after the thread has ended. A
 * read or hashing failure leaves isMD5Matched false and stores the exception.
 */
package com.tencent.crossworlds;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;
import java.util.Formatter;

class MD5CalcThread extends Thread {
    public String filename = "";
    public String localFilename = "";
    public String MD5 = null;
    public String originalMD5;
    public Exception lastException = null;
    public boolean isMD5Matched = false;
    byte[] md5Buffer = new byte[8192];

    public MD5CalcThread(String filename, String localFilename, String originalMD5) {
        this.filename = filename;
        this.localFilename = localFilename;
        this.originalMD5 = originalMD5;
    }

    private String byteArray2Hex(byte[] bytes) {
        Formatter formatter = new Formatter();
        for (byte b : bytes) {
            // Each byte gives two uppercase hex digits, so {0x0F, 0xA0} gives "0FA0". The
            // case-insensitive comparison in run() also accepts lowercase expected digests.
            formatter.format("%02X", b);
        }

        String hex = formatter.toString();
        formatter.close();
        return hex;
    }

    public byte[] createChecksum(String path) throws Exception {
        InputStream stream = new FileInputStream(path);
        MessageDigest digest = MessageDigest.getInstance("MD5");
        int numRead;

        try {
            do {
                // read returns -1 at end of file. Zero-length reads skip update, and the loop
                // continues until -1.
                numRead = stream.read(this.md5Buffer);
                if (numRead > 0) {
                    digest.update(this.md5Buffer, 0, numRead);
                }
            } while(numRead != -1);
        } finally {
            // The stream is closed even when a read throws.
            stream.close();
        }
        return digest.digest();
    }

    public boolean isMatched() {
        return isMD5Matched;
    }

    public void run() {
        try {
            MD5 = byteArray2Hex(createChecksum(localFilename));
            if (MD5 != null) {
                // A null originalMD5 throws NullPointerException here, which is caught and stored
                // in lastException.
                isMD5Matched = originalMD5.equalsIgnoreCase(MD5);
            }
        } catch (Exception e) {
            lastException = e;
        }
    }
}
