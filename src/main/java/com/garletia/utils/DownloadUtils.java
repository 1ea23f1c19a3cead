/*
 * Queues file downloads and relays their state to script code. downloadFile wraps each request in
 * a DownloadFileInfo. Its listener turns every event into a JSON response from
 * NativeEntity.createResp and sends it under the task id: to JsBridge when isWeb is set, otherwise
 * to NativeBridge. A single background thread, started by the first request, moves tasks from
 * downloadQueue into downloadingTasks and starts them while fewer than MAX_TASK_COUNT are running.
 * onError and onFinished remove a task from the running map, which frees its slot.
 */
package com.garletia.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.garletia.bridge.JsBridge;
import com.garletia.bridge.NativeBridge;
import com.garletia.common.NativeEntity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DownloadUtils {

    /**
     * Upper bound on the size of downloadingTasks; the dispatch loop waits while the map holds
     * three tasks.
     */
    private static final int                            MAX_TASK_COUNT = 3;
    /**
     * Both collections are synchronized wrappers because the calling thread adds, the dispatch
     * thread takes, and OkHttp callback threads remove.
     */
    private static final List<DownloadFileInfo>         downloadQueue = Collections.synchronizedList(new ArrayList<>());
    private static final Map<String, DownloadFileInfo>  downloadingTasks = Collections.synchronizedMap(new HashMap<>());
    private final static String                         TAG = DownloadUtils.class.getName();
    private static final String                         ID_DOWNLOAD_HOTUPDATE_PACKAGE = "id_download_hotupdate_package";
    /**
     * Null until the first downloadFile call; after that, later calls only add to the queue.
     */
    private static Thread                               downloadThread;
    /**
     * Read at the moment each event is sent, so a change also affects events of tasks already
     * running.
     */
    private static boolean                              isWeb = false;        

    public static void setIsWeb(boolean isWeb) {
        DownloadUtils.isWeb = isWeb;
    }

    public static void downloadFile(String url, String saveFile) {
        // The current time in milliseconds serves as the task id, which also keys
        // downloadingTasks.
        DownloadUtils.downloadFile(String.valueOf(new Date().getTime()), url, saveFile);
    }

    public static void downloadFile(final String finalTaskId, String url, String saveFile) {
        Log.d(TAG, "downloadFile taskId = " + finalTaskId);
        DownloadFileInfo downloadFileInfo = new DownloadFileInfo(finalTaskId, url, saveFile, new DownloadListener() {
            @Override
            public void onError(DownloadFileInfo downloadFileInfo, String errorInfo) {
                // Removing the task frees a slot for the dispatch loop; the error response always
                // carries code -1 and progress 0.
                downloadingTasks.remove(downloadFileInfo.getTaskId());
                // If building the response throws, the literal "{}" is sent instead.
                String result = "{}";
                try {
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("is_start", false);
                    dataObject.put("is_finished", false);
                    dataObject.put("progress", 0f);
                    result = NativeEntity.createResp(-1, dataObject, "Download error.");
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
            public void onProgress(DownloadFileInfo downloadFileInfo, float progress) {
                String result = "{}";
                try {
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("is_start", false);
                    dataObject.put("is_finished", false);
                    dataObject.put("progress", progress);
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
            public void onStart(DownloadFileInfo downloadFileInfo) {
                String result = "{}";
                try {
                    JSONObject dataObject = new JSONObject();
                    dataObject.put("is_start", true);
                    dataObject.put("is_finished", false);
                    dataObject.put("progress", 0f);
                    result = NativeEntity.createResp(0, dataObject, "Download start ... ");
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
            public void onFinished(DownloadFileInfo downloadFileInfo) {
                // Removing the finished task frees its slot; the response reports progress 1 with
                // code 0.
                downloadingTasks.remove(downloadFileInfo.getTaskId());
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
        });

        // The task only joins the queue here; the dispatch thread decides when it starts.
        DownloadUtils.downloadQueue.add(downloadFileInfo);

        if (downloadThread == null) {
            DownloadUtils.startDownloadThread();
        }
    }

    static void startDownloadThread() {
        downloadThread = new Thread(()-> {
            // The loop never sleeps or exits; it spins until there is both a free slot and a
            // queued task.
            while (true) {
                if (downloadingTasks.size() >= MAX_TASK_COUNT) {
                    continue;
                }

                if (DownloadUtils.downloadQueue.size() <= 0) {
                    continue;
                }

                // Taking index 0 starts tasks in the order they were requested.
                DownloadFileInfo downloadFileInfo = downloadQueue.remove(0);
                // Registering before startDownload makes the slot count as taken as soon as the
                // request is sent.
                downloadingTasks.put(downloadFileInfo.getTaskId(), downloadFileInfo);
                // startDownload returns after enqueueing its request, so the loop can start up to
                // three tasks in a row.
                downloadFileInfo.startDownload();
            }
        });
        downloadThread.start();
    }

    /**
     * Reads task_id, url and save_path; any exception while reading or queuing is printed and
     * dropped.
     */
    public static void downloadFile(JSONObject params) {
        try {
            DownloadUtils.downloadFile(
                    params.getString("task_id"),
                    params.getString("url"),
                    params.getString("save_path")
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
