/*
 * Runs as a bound local service: a client gets it through LocalBinder, registers a callback, sets
 * the base URL and local path, then calls startDownload, which runs download on a new thread.
 * download reads the whole list first so it can total the sizes, then fetches the files one by one
 * in list order through the shared buffer. A file with an MD5 is checked before the next file
 * starts. The first DownloadException stops the run and its status goes to onDownloadFinished, and
 * any other exception gives ErrorUnknown. onDestroy only raises a flag that the copy loop checks
 * between reads.
 */
package com.tencent.crossworlds;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the files named in DownloadList.txt under the local path from the base URL on its own
 * thread, checks their MD5s, and reports progress and the final status to the registered
 * callback. Each line of the list is "remote name,local name,size[,MD5]".
 */
public class DownloadService extends Service {
    static String TAG = "NEO-DownloadService";

    /**
     * Both methods are called on the download thread that startDownload makes, not on the main
     * thread.
     */
    public interface ICallback {
        void onProgressUpdate(long downloadedSize, long totalSize);

        void onDownloadFinished(DownloadFileStatus.Status status);
    }

    public class LocalBinder extends Binder {
        public DownloadService getService() {
            return DownloadService.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Reused for every file; each read fills it from index 0 and only the numRead bytes just read
     * are written out.
     */
    private final byte[] buffer = new byte[8192];
    private ICallback callback;
    private String baseUrl;
    private String localPath;
    /**
     * Volatile because onDestroy sets it on one thread while the download thread reads it in the
     * copy loop.
     */
    private volatile boolean destroyed = false;

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    public void registerCallback(ICallback callback) {
        this.callback = callback;
    }

    public void SetDownloadBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void SetLocalPath(String localPath) {
        this.localPath = localPath;
    }

    /**
     * registerCallback, SetDownloadBaseUrl and SetLocalPath must come first, because the new
     * thread reads the callback, the base URL and the local path when it runs.
     */
    public void startDownload() {
        new Thread(new Runnable() {
            public void run() {
                callback.onDownloadFinished(download());
            }
        }).start();
    }

    private DownloadFileStatus.Status download() {
        try {
            List<DownloadFileRequest> requests = new ArrayList<DownloadFileRequest>();
            long totalSize = 0L;
            BufferedReader reader = new BufferedReader(new FileReader(new File(localPath, "DownloadList.txt")));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                // Blank lines are skipped, so a trailing newline in the list adds no request.
                if (!line.trim().isEmpty()) {
                    DownloadFileRequest request = new DownloadFileRequest();
                    // The line is trimmed before it is split on commas, so
                    // "a.bin,data/a.bin,5,<md5>" gives four tokens and "b.bin,b.bin,3" gives
                    // three.
                    request.ReadFromTokens(line.trim().split(","));
                    requests.add(request);
                    // The sum of the listed sizes is the denominator for progress; for files of 5
                    // and 3 bytes it is 8.
                    totalSize += request.fileSize;
                }
            }
            reader.close();

            long downloadedSize = 0L;
            for (DownloadFileRequest request : requests) {
                // The running total is passed in and returned, so progress counts across files:
                // after a 5-byte file the next file's reports start from 5.
                downloadedSize = downloadFile(request, downloadedSize, totalSize);
                if (request.MD5 != null) {
                    checkMD5(request);
                }
            }
            return DownloadFileStatus.Status.Complete;
        } catch (DownloadException e) {
            Log.e(TAG, e.getMessage());
            return e.status;
        } catch (Exception e) {
            Log.e(TAG, "download failed: " + e);
            return DownloadFileStatus.Status.ErrorUnknown;
        }
    }

    /**
     * Returns downloadedSize plus the bytes of this file. Any failure is a DownloadException whose
     * status says what stopped it.
     */
    private long downloadFile(DownloadFileRequest request, long downloadedSize, long totalSize) throws DownloadException {
        InputStream in;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(baseUrl + request.filename).openConnection();
            // getResponseCode connects and waits for the headers, so a refused connection lands in
            // the IOException catch below as ErrorNetworkError.
            int code = connection.getResponseCode();
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                throw new DownloadException(request.filename, DownloadFileStatus.Status.ErrorNotFound);
            } else if (code != HttpURLConnection.HTTP_OK) {
                throw new DownloadException(request.filename, DownloadFileStatus.Status.ErrorUnknown);
            }
            in = connection.getInputStream();
        } catch (IOException e) {
            throw new DownloadException(request.filename, DownloadFileStatus.Status.ErrorNetworkError);
        }

        // The local name may contain folders, such as "data/a.bin", which mkdirs creates under
        // localPath.
        File file = new File(localPath, request.localFilename);
        OutputStream out = null;
        try {
            file.getParentFile().mkdirs();
            try {
                // Failing to open the output file is reported as ErrorDiskFull, the same status as
                // a failed write.
                out = new FileOutputStream(file);
            } catch (IOException e) {
                throw new DownloadException(request.filename, DownloadFileStatus.Status.ErrorDiskFull);
            }

            while (true) {
                // Checked before every read, so a cancel takes effect within one buffer. A read
                // that is already blocked is not interrupted by it.
                if (destroyed) {
                    throw new DownloadException(request.filename, DownloadFileStatus.Status.ErrorCancelled);
                }
                int numRead;
                try {
                    numRead = in.read(buffer);
                } catch (IOException e) {
                    throw new DownloadException(request.filename, DownloadFileStatus.Status.ErrorNetworkError);
                }
                if (numRead == -1) {
                    // End of stream ends this file. The listed size plays no part here, so
                    // progress counts the bytes actually received.
                    return downloadedSize;
                }
                try {
                    out.write(buffer, 0, numRead);
                } catch (IOException e) {
                    throw new DownloadException(request.filename, DownloadFileStatus.Status.ErrorDiskFull);
                }
                downloadedSize += numRead;
                // Reported after every write, which is once per read of up to 8192 bytes.
                callback.onProgressUpdate(downloadedSize, totalSize);
            }
        } finally {
            // Runs on every exit, including cancel and errors. A failed close is only logged, so
            // it never replaces the status already being thrown.
            try {
                in.close();
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                Log.e(TAG, "close failed: " + e);
            }
        }
    }

    /**
     * Blocks the download thread until MD5CalcThread finishes, so the check is in effect
     * synchronous. An InterruptedException from join reaches download's generic catch.
     */
    private void checkMD5(DownloadFileRequest request) throws DownloadException, InterruptedException {
        MD5CalcThread thread = new MD5CalcThread(request.filename,
                new File(localPath, request.localFilename).getPath(), request.MD5);
        thread.start();
        thread.join();
        // The thread hit an error while hashing, which is reported as ErrorUnknown and not as a
        // mismatch.
        if (thread.lastException != null) {
            throw new DownloadException(request.filename, DownloadFileStatus.Status.ErrorUnknown);
        } else if (!thread.isMatched()) {
            throw new DownloadException(request.filename, DownloadFileStatus.Status.ErrorMD5Mismatch);
        }
    }
}
