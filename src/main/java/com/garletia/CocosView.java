/*
 * Hosts a Cocos web game in a full-screen WebView attached to the activity's decor view, loaded
 * from an extracted local copy of the game package. init stores the activity and sets cutout and
 * immersive flags. It then compares the package's last-update time with the one saved in shared
 * preferences to decide whether to re-extract the zip before starting the view. The view loads
 * index.html from the private running/app folder with an appid and an MD5-derived secret query,
 * and a request filter limits file reads to that folder. Host activity lifecycle and result calls
 * are forwarded here, and pause and resume track idle time so the page reloads after ten minutes.
 */
package com.garletia;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.ConsoleMessage;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import androidx.core.view.ViewCompat;

import com.cocos.service.SDKWrapper;
import com.garletia.bridge.JsBridge;
import com.garletia.bridge.JsCallback;
import com.garletia.common.PhotoPicker;
import com.garletia.facebook.FacebookSDK;
import com.garletia.utils.AppUtils;
import com.garletia.utils.AssetsUtils;
import com.garletia.utils.DownloadUtils;
import com.garletia.utils.Downloader;
import com.garletia.utils.LogUtils;
import com.garletia.utils.Md5Utils;
import com.garletia.utils.ZipUtils;
import com.liulishuo.filedownloader.BaseDownloadTask;
import com.liulishuo.filedownloader.FileDownloadLargeFileListener;
import com.liulishuo.filedownloader.FileDownloader;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.Date;

public class CocosView {

    private static final String TAG = CocosView.class.getName();
    private static final String SHARE_DATA_KEY = "share_data";

    /**
     * Single shared instance created lazily by get(). It holds per-activity state, so init must
     * run before other methods use mActivity.
     */
    private static CocosView mInstance;

    private Activity mActivity = null;
    private WebView mGameView = null;
    private ProgressDialog mProgressDialog = null;
    /**
     * Wall-clock millis of the last onPause. 0 means no pause is pending, which onResume relies on
     * to skip the reload check.
     */
    private long mPauseTime = 0L;
    private String fileName = "";
    /**
     * Temporary zip location under the external cache dir, assigned in init and read by the
     * download and extract steps.
     */
    private File saveFile = null;

    /**
     * Creates the instance on the first call and returns the same one afterwards.
     */
    public static CocosView get(){
        if (CocosView.mInstance == null){
            CocosView.mInstance = new CocosView();
        }
        return CocosView.mInstance;
    }

    /**
     * Extraction target: the app subfolder of the private app_running directory. index.html is
     * loaded from here, and request filtering treats it as the only readable file tree.
     */
    private File getCocosDir(){
        File cocosDir = mActivity.getDir("running", Context.MODE_PRIVATE);
        return new File(cocosDir, "app");
    }

    /**
     * Downloads the game archive into saveFile. On completion it extracts the archive, dismisses
     * any progress dialog on the UI thread and starts the web view; errors and warnings are only
     * logged.
     */
    private void dl_cocos(){
        Log.d(TAG, "dl_cocos");

        FileDownloader.setup(mActivity);
        FileDownloader.getImpl().create("https://cdn.example/version_package/android_ccs/all/h5.zip")
                .setPath(saveFile.getAbsolutePath())
                .setListener(new FileDownloadLargeFileListener() {
                    @Override
                    protected void pending(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Log.d(TAG, "pending");
                    }

                    @Override
                    protected void progress(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        // The cast to float comes before the division, so integer division doesn't
                        // truncate. For example, 512 of 2048 bytes gives 25.0, and a zero total
                        // yields NaN or infinity instead of throwing.
                        float p = (float) soFarBytes / totalBytes * 100;
                        Log.d(TAG, "progress = " + p + "%");
                    }

                    @Override
                    protected void paused(BaseDownloadTask task, long soFarBytes, long totalBytes) {
                        Log.d(TAG, "paused");
                    }

                    @Override
                    protected void completed(BaseDownloadTask task) {
                        Log.d(TAG, "completed");
                        try {
                            unzipCocos();
                            mActivity.runOnUiThread(() -> {
                                if (mProgressDialog != null) {
                                    mProgressDialog.dismiss();
                                }
                            });
                            startWebView();
                        } catch (Exception err) {
                            err.printStackTrace();
                        }
                    }

                    @Override
                    protected void error(BaseDownloadTask task, Throwable throwable) {
                        Log.d(TAG, "error");
                    }

                    @Override
                    protected void warn(BaseDownloadTask task) {
                        Log.d(TAG, "warn");
                    }
                }).start();
    }

    /**
     * Extracts saveFile into the game folder and records the package update time only when
     * unzipping succeeds, so init skips extraction on later launches. The zip is deleted
     * afterwards whether or not extraction succeeded.
     */
    private void unzipCocos() throws Exception{
        Log.e(TAG, "start");
        AssetsUtils.mergeMd5File(mActivity, saveFile);

        // This check runs after AssetsUtils.mergeMd5File, so when no file is left, nothing is
        // extracted and no time is recorded. startWebView then loads whatever the folder already
        // holds.
        if (!saveFile.exists()){
            Log.e(TAG, "zip file is not exist.");
            return;
        }

        File cocosDir = getCocosDir();
        boolean ret = ZipUtils.unzip(saveFile, cocosDir);
        if (ret){
            SharedPreferences sp = mActivity.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putLong("last_update_time", lastInstallTime(mActivity));
            editor.apply();
        }
        saveFile.delete();
    }

    public void init(Activity activity) {
        Log.d(TAG, "init");

        LogUtils.OPEN_LOG = true;
        mActivity = activity;

        // The archive name is the MD5 of the current date string, so each init writes to a name
        // derived from the launch time.
        fileName = Md5Utils.md5(new Date().toString()) + ".zip";
        saveFile = new File(mActivity.getExternalCacheDir(), fileName);

        // These flags are set before FacebookSDK.init runs below.
        FacebookSDK.get().setIsWeb(Constants.IS_WEB_VIEW);
        DownloadUtils.setIsWeb(Constants.IS_WEB_VIEW);
        Downloader.setIsWeb(Constants.IS_WEB_VIEW);

        Window window = mActivity.getWindow();
        final boolean isNotchScreen = AppUtils.isNotchScreen(mActivity);
        if (isNotchScreen) {
            // On API 28 and later, notched devices let the window extend into the short-edge
            // cutout area.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.P) {
                WindowManager.LayoutParams lp = window.getAttributes();
                lp.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
                window.setAttributes(lp);
            }
        }

        FacebookSDK.get().init(mActivity);

        setImmersiveMode();

        try {
            SharedPreferences sp = mActivity.getSharedPreferences(SHARE_DATA_KEY, Context.MODE_PRIVATE);
            long lastUpdateTime = sp.getLong("last_update_time", 0L);
            // For example, a first launch has 0 stored, so it extracts. After an app update the
            // package time exceeds the stored value, so it extracts again; otherwise the values
            // are equal and only the view starts. If lastInstallTime fails it returns 0, which
            // gets stored, so every launch re-extracts.
            long now_lastUpdateTime = lastInstallTime(activity);
            Log.d(TAG, "lastUpdateTime = " + lastUpdateTime);
            Log.d(TAG, "this.getLastUpdateTime = " + now_lastUpdateTime);
            // Re-extract the game package after a fresh install or an app update
            if (lastUpdateTime < now_lastUpdateTime || lastUpdateTime == 0){
                unzipCocos();
                startWebView();
            }else {
                startWebView();
            }
        }catch (Exception err){
            err.printStackTrace();

            // Any exception from extraction or view setup ends the process.
            Log.e(TAG, "Run game error, exit.");
            System.exit(0);
        }
    }

    /**
     * Builds the WebView, attaches it over the decor view, installs settings, clients and the JS
     * bridge, then loads the local index.html. Settings and clients are applied before loadUrl so
     * the first load already uses them.
     */
    private void startWebView() throws Exception {
        View decorView = mActivity.getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

        mGameView = new WebView(mActivity);
        // false clears only the in-memory cache and keeps cached disk files.
        mGameView.clearCache(false);

        mActivity.getResources().getDisplayMetrics();
        WindowManager.LayoutParams lp = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        mGameView.setLayoutParams(lp);

        mGameView.setId(ViewCompat.generateViewId());

        ((FrameLayout)decorView).addView(mGameView);

        // 隐藏垂直滚动条
        mGameView.setVerticalScrollBarEnabled(false);
        // 隐藏水平滚动条
        mGameView.setHorizontalScrollBarEnabled(false);

        updateWebSettings();

        setWebViewClient();

        setWebChromeClient();

        // The bridge's static WebView reference is set before the handler is registered under
        // JsApi.
        JsBridge.gWebView = mGameView;
        JsBridge.registerJsHandler("JsApi", new JsCallback());
        File cocosDir = getCocosDir();
        File indexHtml = new File(cocosDir, "index.html");

        String appId = "YOUR_APP_ID";
        // The canonical path resolves symlinks and relative parts, which is the same form
        // isInCocosDir compares against.
        String url = "file:///" + indexHtml.getCanonicalPath();

        String H5_KEY = "h5";

        String sign = H5_KEY + appId;

        // The secret is the MD5 of "h5" followed by the app id; with appId "abc" the signed string
        // would be "h5abc".
        String param = "?appid=" + appId + "&secret=" + Md5Utils.md5(sign);
        url += param;

        // Logs only the part before '?', so the query carrying the secret stays out of the log.
        Log.e(TAG, url.substring(0, url.indexOf('?')));

        mGameView.loadUrl(url);
    }

    /**
     * Reloads the current page. Before startWebView has run there is no view, so nothing happens.
     */
    public void reload(){
        try {
            if (mGameView != null){
                mGameView.reload();
            }
        }catch (Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Posted to the UI thread of the activity SDKWrapper reports. forceClear true also removes
     * disk cache files.
     */
    public void clearCache(final boolean forceClear) {
        try {
            SDKWrapper.shared().getActivity().runOnUiThread(() -> {
                if (mGameView != null){
                    mGameView.clearCache(forceClear);
                }
            });
        }catch (Exception err){
            err.printStackTrace();
        }
    }

    /**
     * Restarts the app by finishing the current activity and launching the package's launch intent
     * in a new task. Any failure, including a null launch intent, is caught and printed.
     */
    public void forceReload(){
        LogUtils.e(TAG, "forceReload");

        try {
            SDKWrapper.shared().getActivity().finish();
            Context context = SDKWrapper.shared().getActivity().getBaseContext();
            Intent startIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            SDKWrapper.shared().getActivity().startActivity(startIntent);
        }catch (Exception err){
            err.printStackTrace();
        }
        LogUtils.e(TAG, "forceReload end.");
    }

    public void onStart() {

    }

    public void onRestoreInstanceState() {

    }

    public void onRestart() {

    }

    public void onConfigurationChanged() {

    }

    public void onStop() {

    }

    public void onSaveInstanceState() {

    }

    public void onLowMemory() {

    }

    public void onDestroy() {

    }

    /**
     * Echoes page console messages with level, source and line to the log. Returning the base
     * result keeps default console handling.
     */
    private void setWebChromeClient(){
        WebChromeClient webChromeClient = new WebChromeClient(){
            @Override
            public boolean onConsoleMessage(ConsoleMessage consoleMessage) {
                LogUtils.d(TAG, "[CONSOLE] " + consoleMessage.message() + ", level = " + consoleMessage.messageLevel() + ", sourceId = " + consoleMessage.sourceId() + ", lineNum = " + consoleMessage.lineNumber());
                return super.onConsoleMessage(consoleMessage);
            }
        };
        mGameView.setWebChromeClient(webChromeClient);
    }

    /**
     * Each callback runs the base behavior, then logs page start, finish or error events; file
     * reads are filtered in shouldInterceptRequest.
     */
    private void setWebViewClient(){
        WebViewClient webViewClient = new WebViewClient(){
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                LogUtils.d(TAG, "onPageStarted url = " + url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                LogUtils.d(TAG, "onPageFinished url = " + url);
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                LogUtils.d(TAG, "onReceivedError error = " + error.toString());
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                LogUtils.d(TAG, "onReceivedHttpError");
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // The base handler cancels the load, so certificate errors are logged and the
                // request does not continue.
                super.onReceivedSslError(view, handler, error);
                LogUtils.d(TAG, "onReceivedSslError error = " + error.toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // the page reads local files only inside the game folder
                Uri uri = request.getUrl();
                if ("file".equals(uri.getScheme()) && !isInCocosDir(uri.getPath())) {
                    return new WebResourceResponse("text/plain", "UTF-8", 403, "Forbidden", null, new ByteArrayInputStream(new byte[0]));
                }
                return super.shouldInterceptRequest(view, request);
            }
        };
        mGameView.setWebViewClient(webViewClient);
    }

    private boolean isInCocosDir(String path) {
        try {
            // The canonical form resolves .. and symlinks before comparing. The trailing separator
            // stops a sibling such as app2 from matching app and excludes the folder itself. A
            // null path or an IOException gives false.
            return path != null && new File(path).getCanonicalPath().startsWith(getCocosDir().getCanonicalPath() + File.separator);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Configures the view for a page loaded from a file. JavaScript, DOM and database storage and
     * file-URL access are on; content provider access, zoom and multiple windows are off; media
     * plays without a gesture. Does nothing before the view exists.
     */
    private void updateWebSettings(){
        if (mGameView == null){
            return;
        }
        WebSettings settings = mGameView.getSettings();
        settings.setSupportMultipleWindows(false);
        settings.setSupportZoom(false);
        settings.setBuiltInZoomControls(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(true);
        settings.setDatabaseEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);
        settings.setJavaScriptEnabled(true);
        settings.setMediaPlaybackRequiresUserGesture(false);
        settings.setAllowUniversalAccessFromFileURLs(true);
    }

    /**
     * Hands every result to both the Facebook callback manager and PhotoPicker.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d(TAG, "onActivityResult");
        FacebookSDK.get().getCallbackManager().onActivityResult(requestCode, resultCode, data);
        PhotoPicker.get().onActivityResult(requestCode, resultCode, data);
    }

    public void onBackPressed() {
    }

    /**
     * Returns the package's lastUpdateTime in epoch millis, which changes on install and update,
     * or 0 if the lookup throws.
     */
    private long lastInstallTime(Context ctx){
        long lastInstallTime = 0;
        String packageName = ctx.getPackageName();

        try {
            PackageInfo packageInfo = ctx.getPackageManager().getPackageInfo(packageName, 0);
            lastInstallTime = packageInfo.lastUpdateTime;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return lastInstallTime;
    }

    /**
     * Reloads the page when the gap since onPause is at least 600000 ms (10*60*1000). A 9-minute
     * pause gives 540000, so there is no reload. mPauseTime 0 means no recorded pause, so a resume
     * without a prior pause never reloads.
     */
    public void onResume() {
        long diffTime = new Date().getTime() - mPauseTime;
        Log.d(TAG, "diffTime = " + diffTime);
        if (mPauseTime > 0 && diffTime >= (10 * 60 * 1000)){
            if (mGameView != null){
                mGameView.reload();
            }
        }
        // Cleared so a later resume can't reuse an old pause time.
        mPauseTime = 0L;
    }

    public void onPause() {
        mPauseTime = (new Date()).getTime();
    }

    /**
     * Sets short-edge cutout mode and sticky immersive full-screen flags on the SDKWrapper
     * activity, reading both constants by reflection. When a field is missing on the running
     * platform, that step is skipped and the error printed.
     */
    private void setImmersiveMode() {
        WindowManager.LayoutParams lp = SDKWrapper.shared().getActivity().getWindow().getAttributes();
        try {
            Class<?> cls = lp.getClass();
            Field field = cls.getField("layoutInDisplayCutoutMode");
            field.setInt(lp, cls.getDeclaredField("LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES").getInt(null));
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
        try {
            int flags = View.class.getDeclaredField("SYSTEM_UI_FLAG_IMMERSIVE_STICKY").getInt(null)
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
            SDKWrapper.shared().getActivity().getWindow().getDecorView().setSystemUiVisibility(flags);
        } catch (NoSuchFieldException | IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
