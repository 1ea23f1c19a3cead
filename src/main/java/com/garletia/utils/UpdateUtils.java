/*
 * Applies an incremental update described by a diff text file: it deletes entries from the running
 * directory and moves files from an unzipped update directory into it. parseDiffTxt(JSONObject)
 * reads the three paths from params and reports 0 or -1 through NativeEntity.createResp. The
 * String overload works in two passes, all deletions first and then all moves. isInside checks
 * every path, so an entry that resolves outside its base directory is skipped.
 */
package com.garletia.utils;

import com.alibaba.fastjson.JSONObject;
import com.garletia.common.NativeEntity;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class UpdateUtils {

    public static String parseDiffTxt(JSONObject params) {
        try {
            String filePath = params.getString("file_path");
            String unzipPath = params.getString("unzip_path");
            String runningPath = params.getString("running_path");
            parseDiffTxt(filePath, unzipPath, runningPath);
            return NativeEntity.createResp(0, "{}", "解析成功！");
        } catch (Exception e) {
            return NativeEntity.createResp(-1, "{}", "解析失败！");
        }
    }

    public static void parseDiffTxt(String filePath, String unzipPath, String runningPath) throws Exception {
        File file = new File(filePath);
        String content = IOUtils.readAllString(file);

        List<String> updateList = new ArrayList<>();
        List<String> deleteList = new ArrayList<>();

        String[] lines = content.split("\n");
        for (String line : lines) {
            // A line counts only when it has exactly two tab-separated fields, an action and a
            // relative path, such as "U\tresource/a.png". "U" or "A" in any case queues an update
            // and "D" queues a delete; every other line is ignored.
            String[] words = line.split("\t");
            if (words.length == 2) {
                if (words[0].equalsIgnoreCase("U") || words[0].equalsIgnoreCase("A")) { //Add | Update
                    updateList.add(words[1]);
                } else if (words[0].equalsIgnoreCase("D")) { //Delete
                    deleteList.add(words[1]);
                }
            }
        }

        for (String removeRes : deleteList) {
            if (!isInside(runningPath, removeRes)) {
                continue;
            }
            String runningFilePath = runningPath + "/" + removeRes;
            IOUtils.removeFile(runningFilePath);

            // After a delete, removes the parent directory if it is now empty; only that one level
            // is pruned.
            File resFile = new File(runningFilePath);
            if (!resFile.exists() && resFile.getParentFile().exists()) {
                if (resFile.getParentFile().listFiles().length == 0) {
                    resFile.getParentFile().delete();
                }
            }
        }

        for (String updateRes : updateList) {
            // The update stores files under a resource/ or code/ prefix, which is stripped for the
            // target: "resource/img/a.png" moves from unzipPath/resource/img/a.png to
            // runningPath/img/a.png.
            String resPath = unzipPath + "/" + updateRes;
            String targetRes = updateRes;
            if(updateRes.startsWith("resource")) {
                targetRes = updateRes.replaceFirst("resource/", "");
            }
            if(updateRes.startsWith("code")) {
                targetRes = updateRes.replaceFirst("code/", "");
            }
            if (!isInside(unzipPath, updateRes) || !isInside(runningPath, targetRes)) {
                continue;
            }
            // moveFile creates parent directories and overwrites the target. If a move throws, the
            // remaining moves are abandoned, while the deletions already made stay done.
            IOUtils.moveFile(resPath, runningPath + "/" + targetRes);
        }
    }

    /**
     * Canonicalises both paths, which resolves ".." and symlinks, and accepts relPath only if it
     * ends up strictly below basePath. "a/b.png" passes and "../x" fails; "" and "." also fail
     * because they resolve to the base itself. Any IOException counts as outside.
     */
    private static boolean isInside(String basePath, String relPath) {
        try {
            String base = new File(basePath + "/").getCanonicalPath();
            String target = new File(basePath + "/" + relPath).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

}
