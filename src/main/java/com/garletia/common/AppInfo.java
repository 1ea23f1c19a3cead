/*
 * Reads the app's name, package name and version from the PackageManager through the MainApp
 * application, so MainApp.get() must return it before any call.
 */
package com.garletia.common;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.cocos.service.MainApp;

public class AppInfo {

    private static PackageInfo getPackageInfo() throws PackageManager.NameNotFoundException {
        return MainApp.get().getPackageManager().getPackageInfo(getPackageName(), 0);
    }

    public static String getAppName() {
        return MainApp.get().getApplicationInfo().loadLabel(MainApp.get().getPackageManager()).toString();
    }

    public static String getPackageName() {
        return MainApp.get().getPackageName();
    }

    public static String getVersionName() {
        try {
            // If the lookup of the app's own package fails, the stack trace is printed and an
            // empty string comes back; getVersionCode returns 0 in the same case.
            return getPackageInfo().versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    public static int getVersionCode() {
        try {
            return getPackageInfo().versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return 0;
        }
    }
}
