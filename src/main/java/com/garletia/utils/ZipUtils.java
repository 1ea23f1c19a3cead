/*
 * Extracts a zip archive into a target directory, either from a JSON request carrying
 * "zipfile_path" and "target_path" or from two File arguments. The JSON form delegates to the File
 * form and turns its boolean result into a NativeEntity response string with code 0 or -1. Each
 * non-directory entry is streamed to disk after a canonical-path check, which skips any entry that
 * would land outside the target directory.
 */
package com.garletia.utils;

import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.garletia.common.NativeEntity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipUtils {
    private final static String TAG = ZipUtils.class.getName();

    /**
     * 解压
     */
    public static String unzip(JSONObject jsonObject) {
        try {
            String zipFilePath = jsonObject.getString("zipfile_path");
            String targetPath = jsonObject.getString("target_path");
            if (unzip(new File(zipFilePath), new File(targetPath))) {
                return NativeEntity.createResp(0, jsonObject, "Unzip succeed.");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Reached when extraction returns false or reading the request throws; the request object
        // is echoed back in the failure response.
        return NativeEntity.createResp(-1, jsonObject, "Unzip failed.");
    }

    public static boolean unzip(File zipFile, File targetDir) {
        Log.e(TAG, "unzip game files");

        boolean succeeded = true;
        try (ZipFile archive = new ZipFile(zipFile)) {
            // Get each zip entry, and write to the file
            Enumeration<? extends ZipEntry> e = archive.entries();
            ZipEntry zipEntry = null;
            // File.delete only removes a plain file or an empty directory, and its result is
            // ignored, so any files already in the target stay in place.
            targetDir.delete();
            while (e.hasMoreElements()) {
                zipEntry = e.nextElement();
                String entryName = zipEntry.getName();
                // Directory entries are skipped; their folders appear only through the parent
                // mkdirs for files inside them, so an empty directory entry creates nothing.
                if (!zipEntry.isDirectory()) {
                    File target = new File(targetDir, entryName);

                    if (!target.getParentFile().exists()) {
                        target.getParentFile().mkdirs();
                    }

                    String targetCanonicalPath = target.getCanonicalPath();
                    // The separator is appended so that a sibling such as "/data/out2/a" does not
                    // pass for target "/data/out"; an entry named "../x" resolves to "/data/x" and
                    // is skipped.
                    if (!targetCanonicalPath.startsWith(targetDir.getCanonicalPath() + File.separator)) {
                        Log.e(TAG, String.format("Found Zip Path Traversal Vulnerability with %s %s", targetCanonicalPath, targetDir.getCanonicalPath()));
                        continue;
                    }

                    try (FileOutputStream fos = new FileOutputStream(target);
                         InputStream inputStream = archive.getInputStream(zipEntry)) {
                        byte[] buf = new byte[1024];
                        int len;
                        // Copies in 1 KB chunks until read returns -1 at the end of the entry.
                        while ((len = inputStream.read(buf)) != -1) {
                            fos.write(buf, 0, len);
                        }
                    }
                }
            }
            Log.e(TAG, "Unzip succeed！");
        } catch (Exception e) {
            Log.e(TAG, "Unzip failed！" + Arrays.toString(e.getStackTrace()));
            // Any exception, even part way through, makes the result false; files written before
            // it stay on disk.
            succeeded = false;
            e.printStackTrace();
        }
        return succeeded;
    }

}
