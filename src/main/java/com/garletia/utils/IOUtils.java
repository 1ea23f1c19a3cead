/*
 * Static file and stream helpers for an Android app: they read streams and files into strings or
 * bytes, write strings and streams to files, copy, move and delete files and directories, and
 * resolve private and external storage directories. Most JSONObject overloads act as a request
 * layer: they read named keys from params, call the matching String-based helper, and turn the
 * result or any exception into a response string from NativeEntity.createResp, usually with status
 * 0 or -1. The lower helpers build on each other: copyFile feeds inputStream2File, which buffers
 * the whole stream through inputStream2Bytes, and moveFile is copyFile followed by deleting the
 * source. The directory and asset helpers take their Activity from SDKWrapper.shared(), so they
 * need it to hold a live activity.
 */
package com.garletia.utils;

import android.app.Activity;
import android.content.Context;
import android.system.ErrnoException;
import android.text.TextUtils;
import android.util.Log;

import com.alibaba.fastjson.JSONObject;
import com.cocos.service.SDKWrapper;
import com.garletia.common.NativeEntity;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

public final class IOUtils {

    private IOUtils(){}

    /**
     * FileReader decodes with the platform default charset; the Reader overload closes it.
     */
    public static String readAllString(File inputFile) throws IOException {

        return readAllString(new FileReader(inputFile));
    }

    /**
     * The Reader overload closes the InputStreamReader, and that also closes the wrapped
     * inputStream.
     */
    public static String readAllString(InputStream inputStream) throws IOException {

        return readAllString(new InputStreamReader(inputStream));
    }

    /**
     * Reads line by line and appends '\n' after every line, so all line endings become '\n' and a
     * trailing newline is always present: "a\r\nb" yields "a\nb\n", and empty input yields "". The
     * reader is closed in finally, on success and on failure alike.
     */
    public static String readAllString(Reader input) throws IOException {
        BufferedReader reader = new BufferedReader(input);

        try {

            StringBuilder builder = new StringBuilder();
            String buffer = null;
            while ((buffer = reader.readLine()) != null) {
                builder.append(buffer);
                builder.append('\n');
            }

            return builder.toString();
        } finally {
            closeQuietly(reader);
        }

    }

    /**
     * Decodes as UTF-8; malformed byte sequences become replacement characters instead of raising
     * an error.
     */
    public static String bytes2String(byte[] bytes) {

        return new String(bytes, StandardCharsets.UTF_8);
    }

    /**
     * Deletes any existing file and then opens in non-append mode, so the file ends up holding
     * exactly the UTF-8 bytes of content. The parent directory must already exist;
     * writeFileContent creates it before calling.
     */
    public static void writeToFile(File file, String content) throws IOException {

        if (file.exists()) {
            file.delete();
        }
        FileOutputStream outputStream = new FileOutputStream(file, false);
        outputStream.write(content.getBytes(StandardCharsets.UTF_8));
        outputStream.flush();
        outputStream.close();
    }

    private static final String TAG = IOUtils.class.getName();

    /**
     * Accepts null and logs an IOException instead of rethrowing it, so it can run in a finally
     * block without hiding the exception already in flight.
     */
    public static void closeQuietly(Closeable closeable) {

        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException e) {
            Log.e(TAG, "Error while closing Closeable " + closeable, e);
        }
    }

    public static File ensureDirectoryExisting(File directory) {

        // mkdirs returns false when the directory already exists, so the second exists check
        // covers a directory created by someone else between the first check and mkdirs; only a
        // directory that is still missing raises the error.
        if (!directory.exists() && !directory.mkdirs() && !directory.exists()) {

            throw new IllegalStateException("Can't create directory: " + directory.getAbsolutePath());
        }

        return directory;
    }

    /**
     * Walks the cause chain and returns the errno of the first ErrnoException it finds; 0 means
     * the chain holds none.
     */
    public static int getErrno(IOException e) {

        Throwable cause = e;
        while (cause != null) {
            if (cause instanceof ErrnoException) {
                return ((ErrnoException) cause).errno;
            }

            cause = cause.getCause();
        }

        return 0;
    }

    /**
     * Reads to end of stream in 1024-byte chunks and decodes all the bytes at once, so a
     * multi-byte UTF-8 character split across two chunks still decodes correctly. Returns null if
     * reading fails. The stream is not closed here; readFileContent closes it after the call.
     */
    public static String inputStream2String(InputStream in) {

        String content = null;
        try {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n = 0;
            while (-1 != (n = in.read(buffer))) {
                output.write(buffer, 0, n);
            }
            content = output.toString("UTF-8");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * 读取流
     *
     * @param inputStream 输入流
     * @return 字节数组
     */
    public static byte[] inputStream2Bytes(InputStream inputStream) throws IOException {

        // Holds the whole stream in memory; the stream is left open and read errors propagate to
        // the caller.
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        byte[] buffer = new byte[2048];
        int len = 0;
        while (-1 != (len = inputStream.read(buffer))) {
            outStream.write(buffer, 0, len);
        }
        return outStream.toByteArray();
    }

    /**
     * 读取流
     *
     * @param inputStream     输入流
     * @param outputPath      输出文件的路径
     * @param removeIfExisted 未使用
     * @return 输出文件
     * @throws Exception
     */
    public static File inputStream2File(InputStream inputStream, String outputPath, boolean removeIfExisted) throws Exception {

        File file = new File(outputPath);

        // The FileOutputStream is opened in non-append mode before the input is read, so an
        // existing file is truncated first; if reading then fails, the file stays created but
        // empty. The parent directory must exist.
        try (FileOutputStream os = new FileOutputStream(file)) {
            os.write(inputStream2Bytes(inputStream));
            os.flush();
        }

        return file;
    }

    /**
     * 读取流
     *
     * @param inputStream
     * @param destFile    输出文件
     * @param removeIfExisted 未使用
     * @return 输出文件
     * @throws Exception
     */
    public static File inputStream2File(InputStream inputStream, File destFile, boolean removeIfExisted) throws Exception {

        // Creates any missing parent directories, then delegates to the path overload, which
        // overwrites the destination.
        File parent = destFile.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }

        return inputStream2File(inputStream, destFile.getAbsolutePath(), removeIfExisted);
    }

    /**
     * A null or empty dirName falls back to "payload", the same directory that getDexFileDir
     * returns. Context.getDir creates the directory when it is missing.
     */
    public static File getPrivateRoot(Context context, String dirName) {
        if (dirName == null || "".equals(dirName)) {
            dirName = "payload";
        }

        return context.getDir(dirName, Context.MODE_PRIVATE);
    }

    public static File getDexFileDir(Context context) {

        return getPrivateRoot(context, "payload");
    }

    public static File getDexVersionDir(Context context) {

        return getPrivateRoot(context, "ver");
    }

    public static File getSOFileDir(Context context) {

        return getPrivateRoot(context, "libs");
    }

    public static File getCocosFileDir(Context context) {

        return getPrivateRoot(context, "cocos");
    }

    /**
     * Recursively recreates the directory tree of srcPath under dstPath but copies only regular
     * files whose names end in ".so"; every other file is skipped, although its directory is still
     * created. For example, src/armeabi/libfoo.so and src/readme.txt produce only
     * dst/armeabi/libfoo.so. Returns -1 only when srcPath does not exist and 0 otherwise. If
     * srcPath is a plain file, listFiles returns null, so only dstPath is created and nothing is
     * copied.
     */
    public static int copyFileOrDir(String srcPath, String dstPath) {
        Log.d(TAG, "copy: " + srcPath + " --> " + dstPath);
        File src = new File(srcPath);
        if (!src.exists()) {
            return -1;
        }

        File[] files = src.listFiles();

        File dst = new File(dstPath);
        if (!dst.exists()) {
            dst.mkdirs();
        }

        if (null != files && files.length > 0) {
            for (File f : files) {
                if (f.isDirectory()) {
                    copyFileOrDir(f.getPath() + "/", dstPath + "/" + f.getName() + "/");
                } else {
                    if (f.getName().endsWith(".so")) {
                        copySingleFile(f, new File(dstPath, f.getName()));
                    }
                }
            }
        }

        return 0;
    }

    /**
     * Reads the whole source into memory, then writes it in one call, overwriting any existing
     * destination. Returns 0 on success and -1 on any exception, such as a missing source or an
     * unwritable destination. Both file streams are closed by try-with-resources.
     */
    public static int copySingleFile(File srcFile, File dstFile) {
        try (FileInputStream fis = new FileInputStream(srcFile); FileOutputStream fos = new FileOutputStream(dstFile)) {
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int len = 0;
            while (true) {
                len = fis.read(buffer);
                if (len == -1) {
                    break;
                }
                bos.write(buffer, 0, len);
            }
            byte[] data = bos.toByteArray();
            fos.write(data);
            bos.close();
        } catch (Exception ex) {
            return -1;
        }

        return 0;
    }

    //获取外部存储路径
    public static String getExternalDir(String dirName) {

        // path starts empty, so "" is returned on any failure, including a null from
        // getExternalFilesDir when external storage is unavailable. A null or empty dirName
        // resolves to the app-specific external files root; any other name resolves to a
        // subdirectory that Android creates if needed.
        String path = "";
        try {
            Activity activity = SDKWrapper.shared().getActivity();
            if (TextUtils.isEmpty(dirName)) {
                path = activity.getExternalFilesDir(null).getAbsolutePath();
            } else {
                path = activity.getExternalFilesDir(dirName).getAbsolutePath();
            }

            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return path;
        }
    }

    /**
     * Reads "name" and writes the resolved "path" into params in place, then returns params with
     * status 0. On an exception it still fills "path" with the external root directory and returns
     * status -1.
     */
    public static String getExternalDir(JSONObject params) {
        try {
            String dirName = params.getString("name");
            params.put("path", getExternalDir(dirName));
            return NativeEntity.createResp(0, params,"");
        } catch (Exception e) {
            e.printStackTrace();
            params.put("path", getExternalDir(""));
            return NativeEntity.createResp(-1, params,"");
        }
    }

    /**
     * Resolves through Activity.getDir, which creates the directory if needed; returns "" if
     * anything throws.
     */
    public static String getPrivateDir(String dirName) {
        String path = "";
        try {
            Activity activity = SDKWrapper.shared().getActivity();
            if (TextUtils.isEmpty(dirName)) {
                path = activity.getDir("", Context.MODE_PRIVATE).getAbsolutePath();
            } else {
                path = activity.getDir(dirName, Context.MODE_PRIVATE).getAbsolutePath();
            }

            return path;
        } catch (Exception e) {
            e.printStackTrace();
            return path;
        }
    }

    /**
     * Writes the resolved "path" into params in place and returns params with status 0.
     */
    public static String getPrivateDir(JSONObject params) {
        try {
            String dirName = params.getString("name");
            params.put("path", getPrivateDir(dirName));
            return NativeEntity.createResp(0, params,"");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(0, "","");
        }
    }

    /**
     * Reads "file_content" and "save_path", creates missing parent directories, and overwrites the
     * file through writeToFile. For a path with no parent, getParentFile returns null; the
     * exception this throws is caught and gives status -1.
     */
    public static String writeFileContent(JSONObject params) {
        try {
            String content = params.getString("file_content");
            String path = params.getString("save_path");
            File file = new File(path);
            if(!file.getParentFile().exists()) file.getParentFile().mkdirs();
            writeToFile(file, content);
            return NativeEntity.createResp(0, "", "Save file succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, "", "Save file failed.");
        }
    }

    /**
     * Unlike the other request handlers, this returns the raw file text rather than a createResp
     * response. It returns "" for a missing file and for any failure, so neither can be told apart
     * from an empty file.
     */
    public static String readFileContent(JSONObject params) {
        try {
            String filePath = params.getString("file_path");
            String content = "";
            File file = new File(filePath);
            if(!file.exists()) {
                return "";
            }

            FileInputStream fis = new FileInputStream(file);
            content = inputStream2String(fis);
            fis.close();

            return content;
        } catch (Exception e) {
            e.printStackTrace();
            return "";
        }
    }

    /**
     * Opens "assets_name" from the APK assets through the activity's AssetManager and writes it to
     * "save_path", creating parent directories along the way. try-with-resources closes the asset
     * stream, and the response echoes params.
     */
    public static String assetsToFile(JSONObject params) {
        try {
            String assetsName = params.getString("assets_name");
            String savePath = params.getString("save_path");
            try (InputStream inputStream = SDKWrapper.shared().getActivity().getAssets().open(assetsName)) {
                inputStream2File(inputStream, new File(savePath), false);
            }
            return NativeEntity.createResp(0, params, "Save assests to file succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, params, "Save asssets to file failed.");
        }
    }

    /**
     * True only for an existing regular file; a directory at path gives false.
     */
    public static boolean isFileExists(String path) {
        boolean ret = false;

        File file = new File(path);
        if(file.isFile() && file.exists()) ret = true;

        return ret;
    }

    /**
     * Writes the boolean "is_exists" into params before returning it.
     */
    public static String isFileExists(JSONObject params) {
        try {
            String path = params.getString("file_path");
            boolean isExist = isFileExists(path);
            params.put("is_exists", isExist);
            return NativeEntity.createResp(0, params, "Check file exists succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, params, "Check file exists failed.");
        }
    }

    /**
     * True only for an existing directory; a regular file at path gives false.
     */
    public static boolean isPathExists(String path) {
        boolean ret = false;

        File file = new File(path);
        if(file.isDirectory() && file.exists()) ret = true;

        return ret;
    }

    public static String isPathExists(JSONObject params) {
        try {
            String path = params.getString("path");
            boolean isExist = isPathExists(path);
            params.put("is_exists", isExist);
            return NativeEntity.createResp(0, params, "Check path exists succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, params, "Check path exists failed.");
        }
    }

    /**
     * Does nothing when path is already a directory or an existing file; otherwise creates it with
     * any missing parents. The result of mkdirs is not checked, so the JSON wrapper returns status
     * 0 whenever no exception is thrown.
     */
    public static void createDirectory(String path) {
        File file = new File(path);
        if(file.isDirectory() && file.exists()) return;
        if(file.isFile()) return;
        file.mkdirs();
    }

    public static String createDirectory(JSONObject params) {
        try {
            String path = params.getString("path");
            createDirectory(path);
            return NativeEntity.createResp(0, params, "Create directory succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, params, "Create directory failed.");
        }
    }

    /**
     * The result of delete is not checked; File.delete also removes an empty directory.
     */
    public static void removeFile(String path) {
        File file = new File(path);
        if(!file.exists()) return;
        file.delete();
    }

    /**
     * Builds a new response holding only "file_path" instead of echoing params.
     */
    public static String removeFile(JSONObject params) {
        JSONObject resp = new JSONObject();
        try {
            String filePath = params.getString("file_path");
            removeFile(filePath);
            resp.put("file_path", filePath);
            return NativeEntity.createResp(0, resp, "Remove file succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, resp, "Remove file failed.");
        }
    }

    /**
     * Deletes depth-first: it recurses into subdirectories and deletes files, then lists the
     * directory again and deletes it only if it is now empty. An entry that cannot be deleted
     * therefore keeps all of its ancestors in place. A regular file or a missing path is left
     * untouched.
     */
    public static void removeDirectory(String path) {
        File file = new File(path);
        if(file.isFile()) return;

        if(file.isDirectory()) {
            if(!file.exists()) return;

            File[] files = file.listFiles();
            // listFiles returns null when the directory cannot be listed; in that case only a
            // direct delete is attempted.
            if(files == null) {
                file.delete();
                return;
            }

            for(File f : files) {
                if(f.isDirectory()) {
                    removeDirectory(f.getAbsolutePath());
                } else if(f.isFile()){
                    removeFile(f.getAbsolutePath());
                }
            }

            files = file.listFiles();
            if(files.length == 0) file.delete();
        }
    }

    public static String removeDirectory(JSONObject params) {
        try {
            String path = params.getString("path");
            removeDirectory(path);
            return NativeEntity.createResp(0, params, "Remove directory succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, params, "Remove directory failed.");
        }
    }

    /**
     * Returns without doing anything when src is a directory and throws FileNotFoundException when
     * it is missing. It creates the destination's parent directories and overwrites dst through
     * inputStream2File.
     */
    public static void copyFile(String src, String dst) throws Exception {
        File srcFile = new File(src);
        if(srcFile.isDirectory()) return;
        if(!srcFile.exists()) {
            Log.e(TAG, "File " + src + " is not exist.");
            throw new FileNotFoundException(src);
        }
        File dstFile = new File(dst);
        if(!dstFile.getParentFile().exists()) dstFile.getParentFile().mkdirs();

        try (FileInputStream fis = new FileInputStream(srcFile)) {
            inputStream2File(fis, dstFile, false);
        }
    }

    public static String copyFile(JSONObject params) {
        try {
            String src = params.getString("src_path");
            String dst = params.getString("dst_path");
            copyFile(src, dst);
            return NativeEntity.createResp(0, params, "Copy file succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, params, "Copy file failed.");
        }
    }

    /**
     * Copies and then deletes rather than renaming. If copyFile throws, the delete is never
     * reached and the source is kept.
     */
    public static void moveFile(String src, String dst) throws Exception {
        copyFile(src, dst);
        File srcFile = new File(src);
        srcFile.delete();
    }

    public static String moveFile(JSONObject params) {
        try {
            String src = params.getString("src_path");
            String dst = params.getString("dst_path");
            moveFile(src, dst);
            return NativeEntity.createResp(0, params, "Move file succeed.");
        } catch (Exception e) {
            e.printStackTrace();
            return NativeEntity.createResp(-1, params, "Move file failed.");
        }
    }

}
