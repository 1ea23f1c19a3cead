/*
 * Lazy singleton that sends tagged log lines to a file logger built with XLog, or to
 * android.util.Log when no file logger exists. Nothing is logged unless the static OPEN_LOG flag
 * is true. The first e or d call made with the flag set calls get(), which runs init() to build a
 * file printer in the "logs" directory under the activity's external files dir. init() must set
 * logRoot before generateLogName runs, because generateLogName probes files under that root.
 */
package com.garletia.utils;

import android.util.Log;

import com.cocos.service.SDKWrapper;
import com.elvishew.xlog.LogConfiguration;
import com.elvishew.xlog.Logger;
import com.elvishew.xlog.XLog;
import com.elvishew.xlog.flattener.PatternFlattener;
import com.elvishew.xlog.libcat.LibCat;
import com.elvishew.xlog.printer.file.FilePrinter;
import com.elvishew.xlog.printer.file.clean.FileLastModifiedCleanStrategy;
import com.elvishew.xlog.printer.file.naming.ChangelessFileNameGenerator;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class LogUtils {

    /**
     * Checked first in e and d; while it is false they return without creating the singleton.
     */
    public static boolean OPEN_LOG;
    private static LogUtils mInstance = null;

    public static LogUtils get() {
        if(mInstance == null) {
            mInstance = new LogUtils();
            mInstance.init();
        }

        return mInstance;
    }

    private String logRoot = null;
    private Logger curLogger = null;

    public static void e(String tag, String message) {
        if(!OPEN_LOG) return;

        if(LogUtils.get().curLogger != null) {
            LogUtils.get().curLogger.e("%s %s", tag, message);
        } else {
            Log.e(tag, message);
        }
    }

    public static void d(String tag, String message) {
        if(!OPEN_LOG) return;

        if(LogUtils.get().curLogger != null) {
            LogUtils.get().curLogger.d("%s %s", tag, message);
        } else {
            Log.d(tag, message);
        }
    }

    public void init() {
        File appDir = SDKWrapper.shared().getActivity().getExternalFilesDir("logs");
        logRoot = appDir.getAbsolutePath();
        LogConfiguration config = new LogConfiguration.Builder()
                .tag("CLog")
                .build();
        XLog.init(config);
        // The clean strategy removes log files last modified more than 2*24*60*60*1000 =
        // 172,800,000 ms (two days) ago. Each line is written as date-time|level|message, where
        // the message is the tag, a space, then the text.
        FilePrinter filePrinter = new FilePrinter.Builder(logRoot)
                .fileNameGenerator(new ChangelessFileNameGenerator(generateLogName()))
                .cleanStrategy(new FileLastModifiedCleanStrategy(2*24*60*60*1000L))
                .flattener(new PatternFlattener("{d yyyy-MM-dd HH:mm:ss.SSS}|{l}|{m}"))
                .build();
        curLogger = XLog.printers(filePrinter).build();
        LibCat.config(true, filePrinter);
    }

    /**
     * Picks the first unused name log_<yyyyMMdd>-<n>.log in logRoot, trying n from 1 to 10000, so
     * every launch on the same day gets a new file: if -1 and -2 already exist, -3 is chosen.
     * Returns "" if all 10000 names are taken. ChangelessFileNameGenerator then keeps this name
     * for the whole session.
     */
    private String generateLogName() {
        SimpleDateFormat fmt = new SimpleDateFormat("yyyyMMdd", Locale.US);
        fmt.setTimeZone(TimeZone.getDefault());

        String date = fmt.format(new Date().getTime());
        String namePrefix = "log_" + date + "-";
        for(int i = 0; i < 10000; ++i) {
            String logName = namePrefix + (i + 1) + ".log";
            String path = logRoot + File.separator + logName;
            File logFile = new File(path);
            if(!logFile.exists()) return logName;
        }

        return "";
    }
}
