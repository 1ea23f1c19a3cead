/*
 * Downloads one URL to a path and can resume. Bytes go into a sibling "<savePath>.download" file.
 * startDownload asks the server for the range that starts at that file's current length and writes
 * the response body from the resume point. It reports start, progress, finish or error to the
 * DownloadListener from OkHttp's callback thread, and moves the partial file onto savePath once
 * the expected byte count has arrived.
 */
package com.garletia.utils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.util.Arrays;
import java.util.Locale;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Holds one task's id, URL and target path; the listener is fixed when the object is built.
 */
class DownloadFileInfo {
    private static final String     TAG = DownloadFileInfo.class.getName();
    private String                  url;
    private String                  savePath;
    private final DownloadListener  downloadListener;
    private String          taskId;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getSavePath() {
        return savePath;
    }

    public void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public String getTaskId() {
        return taskId;
    }

    public void setTaskId(String taskId) {
        this.taskId = taskId;
    }


    DownloadFileInfo(String taskId, String url, String savePath, DownloadListener listener) {
        this.taskId = taskId;
        this.url = url;
        this.savePath = savePath;
        this.downloadListener = listener;
        init();
    }

    /**
     * Creates the target's directory only when savePath already exists as a directory or a file;
     * for a path not yet on disk nothing is made here, and startDownload creates the parent of the
     * .download file instead.
     */
    private void init() {
        File saveFile = new File(this.savePath);
        File saveDir = null;
        if (saveFile.isDirectory()) {
            saveDir = saveFile;
        }
        if (saveFile.isFile()) {
            saveDir = saveFile.getParentFile();
        }
        if (saveDir == null) {
            return;
        }
        IOUtils.createDirectory(saveDir.getAbsolutePath());
    }

    void startDownload() {
        // The partial file keeps its bytes between calls, so a later startDownload for the same
        // savePath resumes from its length.
        final File needSaveFile = new File(this.savePath + ".download");
        if (!needSaveFile.exists()) {
            try {
                File needSaveFileDir = needSaveFile.getParentFile();
                if (!needSaveFileDir.exists()) {
                    needSaveFileDir.mkdirs();
                }
                needSaveFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
                // When a listener is set, a failure to create the file is reported and the call
                // ends here.
                if (this.downloadListener != null) {
                    this.downloadListener.onError(this, "Create download file failed.");
                    return;
                }
            }
        }

        final Callback callback = new Callback() {

            @Override
            public void onFailure(Call call, IOException e) {
                if (downloadListener != null) {
                    // On a network failure the error text is the exception's stack trace,
                    // formatted as an array.
                    downloadListener.onError(DownloadFileInfo.this, Arrays.toString(e.getStackTrace()));
                }
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-success status closes the response and reports "HTTP <code>"; onStart
                // fires only after a success status.
                if (!response.isSuccessful()) {
                    response.close();
                    if (downloadListener != null) {
                        downloadListener.onError(DownloadFileInfo.this, "HTTP " + response.code());
                    }
                    return;
                }
                if (downloadListener != null) {
                    downloadListener.onStart(DownloadFileInfo.this);
                }

                // a server that does not take the Range header sends the whole file again
                long startPoint = response.code() == 206 ? needSaveFile.length() : 0;

                ResponseBody responseBody = response.body();
                if (responseBody == null) {
                    return;
                }

                InputStream inputStream;
                // try-with-resources closes both the body and the file, even when writing throws.
                try (ResponseBody body = responseBody; RandomAccessFile randomAccessFile = new RandomAccessFile(needSaveFile, "rw")) {
                    inputStream = responseBody.byteStream();
                    // setLength cuts off anything past the resume point, so on a 200 response
                    // (startPoint 0) the old partial bytes are dropped before the full body is
                    // written.
                    randomAccessFile.setLength(startPoint);
                    randomAccessFile.seek(startPoint);
                    // The total is the bytes already on disk plus what this response carries; for
                    // example, 4000 bytes on disk and a 206 with Content-Length 6000 give 10000,
                    // and after the first 2048-byte read the progress is 6048/10000, about 0.60.
                    long totalLength = startPoint + responseBody.contentLength();

                    long downloadedLength = startPoint;
                    int len = 0;
                    byte[] buffer = new byte[2048];
                    while ((len = inputStream.read(buffer)) != -1) {
                        randomAccessFile.write(buffer,0,len);
                        downloadedLength += len;

                        // Progress is reported only when the server sent a positive length;
                        // contentLength is -1 when the length is unknown.
                        if (downloadListener != null && responseBody.contentLength() > 0) {
                            float progress = (float) downloadedLength / totalLength;
                            downloadListener.onProgress(DownloadFileInfo.this, progress);
                        }
                    }

                    // The file is moved to savePath and onFinished called only when the count
                    // reached the expected total; otherwise the .download file stays for a later
                    // resume and the listener hears nothing.
                    if (downloadedLength >= totalLength) {
                        File finalDownloadFile = new File(savePath);
                        IOUtils.moveFile(needSaveFile.getAbsolutePath(), finalDownloadFile.getAbsolutePath());

                        if (downloadListener != null) {
                            downloadListener.onFinished(DownloadFileInfo.this);
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (downloadListener != null) {
                        downloadListener.onError(DownloadFileInfo.this, Arrays.toString(e.getStackTrace()));
                    }
                }
            }
        };

        // The Range header requests bytes from the partial file's length onward; an empty file
        // gives "bytes=0-", which is the whole file.
        long downloadStart = needSaveFile.length();
        String range = String.format(Locale.getDefault(), "bytes=%d-", downloadStart);

        Request request = new Request.Builder()
                .url(this.url)
                .header("Connection", "close")
                .header("Range", range)
                .build();

        // enqueue returns at once and the callback runs on OkHttp's threads, so startDownload does
        // not block its caller.
        OkHttpClient client = new OkHttpClient();
        Call call = client.newCall(request);
        call.enqueue(callback);
    }
}
