/*
 * Copies bundled assets out to files and rebuilds one file from asset pieces. The two copy methods
 * differ only in the last flag they pass to IOUtils.inputStream2File. mergeMd5File finds an index
 * asset by hashing the package name, reads a list of piece names from it, then appends each piece
 * to the target file in list order.
 */
package com.garletia.utils;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

public class AssetsUtils {
    private static final String    TAG = AssetsUtils.class.getName();

    public static File assets2File(Context context, String assetsFile, File toFile) throws Exception {
        InputStream inputStream = context.getAssets().open(assetsFile);
        return IOUtils.inputStream2File(inputStream, toFile, false);
    }

    /**
     * Same as assets2File except that the last flag passed to IOUtils.inputStream2File is true.
     */
    public static File assets2FileByNs(Context context, String assetsFile, File toFile) throws Exception {
        InputStream inputStream = context.getAssets().open(assetsFile);
        return IOUtils.inputStream2File(inputStream, toFile, true);
    }

    public static void mergeMd5File(Activity activity, File mergedFile) throws Exception {
        String packageName = activity.getPackageName();
        String packageNameMd5 = Md5Utils.md5(packageName);
        // The index sits in a folder named by the first two characters of the package name's MD5
        // hash; for example, a hash starting "ab" gives assets/main/native/ab/<hash>.png.
        String md5ListPath = String.format("assets/main/native/%s/%s", packageNameMd5.substring(0, 2), packageNameMd5 + ".png");
        InputStream inputStream = activity.getAssets().open(md5ListPath);
        byte[] bytes = IOUtils.inputStream2Bytes(inputStream);
        String md5s = IOUtils.bytes2String(bytes);
        String[] md5Array =md5s.split("\n");

        // FileOutputStream truncates an existing mergedFile, so the result holds only the pieces
        // listed here.
        try (FileOutputStream fos = new FileOutputStream(mergedFile)) {
            for (String md5Name : md5Array) {
                // Trimming removes the \r left by \r\n line endings; each piece sits in a folder
                // named by its own first two characters, like the index.
                String cleanName = md5Name.trim().replace("\r", "").replace("\n", "");
                String md5Path = String.format("assets/main/native/%s/%s", cleanName.substring(0, 2), cleanName);
                InputStream pieceStream = activity.getAssets().open(md5Path);
                fos.write(IOUtils.inputStream2Bytes(pieceStream));
            }
            fos.flush();
        }
    }
}
