/*
 * Downloads a file with FileDownloader and reports its events to script code in the same JSON
 * shape that DownloadUtils uses. downloadFile sets the library up with the application context of
 * the activity held by SDKWrapper, creates a task for the URL and path, and starts it. The
 * listener sends progress, completion, pause and error responses under the caller's task id,
 * through JsBridge or NativeBridge depending on isWeb. Pending and warn events send nothing.
 * Unlike DownloadUtils, there is no queue or task limit here.
 */
package com.garletia.utils;

import com.alibaba.fastjson.JSONObject;
import com.cocos.service.SDKWrapper;
import com.garletia.bridge.JsBridge;
import com.garletia.bridge.NativeBridge;
import com.garletia.common.NativeEntity;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

public class Downloader {

    /**
     * Read on every event, so the bridge is chosen when each event is sent.
     */
    private static boolean isWeb = false;

    public static void setIsWeb(boolean isWeb) {
        Downloader.isWeb = isWeb;
    }

    /**
     * Exceptions from reading the keys or starting the task are printed and swallowed.
     */
    public static void downloadFile(JSONObject params) {
        try {
            Downloader.downloadFile(params.getString("task_id"), params.getString("url"), params.getString("save_path"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void downloadFile(final String finalTaskId, String url, String saveFile) {
        // Runs on every call, before the task is created, using the context of the activity
        // SDKWrapper currently holds.
        FileDownloader.setup(SDKWrapper.shared().getActivity().getApplicationContext());
        FileDownloader.getImpl().create(url)
                .setPath(saveFile)
                .setListener(new FileDownloadLargeFileListener() {

                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {}

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        String result = "{}";
                        try {
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("is_start", false);
                            dataObject.put("is_finished", false);
                            // Fraction of bytes received; for example, 3,000,000 of 12,000,000
                            // bytes sends 0.25.
                            dataObject.put("progress", (float) soFarBytes / totalBytes);
                            result = NativeEntity.createResp(0, dataObject, "Download progress ... ");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isWeb) {
                            JsBridge.callJavaScript(finalTaskId, "downloadFile", result);
                        } else {
                            NativeBridge.callJavaScript(finalTaskId, "downloadFile", result);                    
                        }
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        // Completion always reports progress 1 with code 0.
                        String result = "{}";
                        try {
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("is_start", false);
                            dataObject.put("is_finished", true);
                            dataObject.put("progress", 1f);
                            result = NativeEntity.createResp(0, dataObject, "Download finished.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isWeb) {
                            JsBridge.callJavaScript(finalTaskId, "downloadFile", result);
                        } else {
                            NativeBridge.callJavaScript(finalTaskId, "downloadFile", result);                    
                        }
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        String result = "{}";
                        try {
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("is_start", false);
                            dataObject.put("is_finished", false);
                            dataObject.put("progress", (float) soFarBytes / totalBytes);
                            result = NativeEntity.createResp(0, dataObject, "Download paused.");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        if (isWeb) {
                            JsBridge.callJavaScript(finalTaskId, "downloadFile", result);
                        } else {
                            NativeBridge.callJavaScript(finalTaskId, "downloadFile", result);                    
                        }
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable e) {
                        String result = "{}";
                        try {
                            JSONObject dataObject = new JSONObject();
                            dataObject.put("is_start", false);
                            dataObject.put("is_finished", false);
                            // Here the fraction comes from the int-sized small-file counters
                            // rather than the long values the other callbacks receive; the result
                            // code is -1.
                            dataObject.put("progress", (float) task.getSmallFileSoFarBytes() / task.getSmallFileTotalBytes());
                            result = NativeEntity.createResp(-1, dataObject, "Download error.");
                        } catch (Exception e2) {
                            e2.printStackTrace();
                        }
                        if (isWeb) {
                            JsBridge.callJavaScript(finalTaskId, "downloadFile", result);
                        } else {
                            NativeBridge.callJavaScript(finalTaskId, "downloadFile", result);                    
                        }
                    }

                    // Warnings send nothing to script code.
                    @Override
                    protected void warn(BaseDownloadTask task) {
                    }
                }).start();
    }
}
