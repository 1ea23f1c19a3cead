package com.garletia.host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cocos.service.AppActivity;
import com.garletia.bridge.JsBridge;
import com.garletia.bridge.JsCallback;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowWebView;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;

/**
 * The host example: it does the game page's part and no more. It starts the app under Robolectric (MainApp from
 * the manifest, AppActivity through its lifecycle), prints the URL the WebView loaded, then reads a file of JSON
 * lines, each one page call, hands each to the JsApi handler's onScript as the page's script does, and prints every
 * javascript:onAndroidApiCallback(...) that the app loads in answer, waiting a bounded time for later ones.
 * Where Android would start a service that the app asked for, it does so. Not a test.
 * Run: mvn -q test-compile exec:exec@host -Dcalls=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {

    private static final long QUIET_MILLIS = 1500;
    private static final long MAX_WAIT_MILLIS = 30000;

    private Application app;
    private Activity activity;
    private ShadowWebView page;
    private String lastLoaded;
    private int reloads;

    public static void main(String[] args) {
        System.setProperty("host.calls", args[0]);
        Result result = new JUnitCore().run(HostExample.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Android stamps the install time on the package; Robolectric leaves it at 0
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).lastUpdateTime = System.currentTimeMillis();
        // As on a phone, an activity starts only where one is installed: the system's chooser, settings, browser and picker
        shadowOf(app).checkActivities(true);
        installSystemActivity(new IntentFilter(Intent.ACTION_CHOOSER));
        installSystemActivity(filter(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package"));
        installSystemActivity(filter(Intent.ACTION_VIEW, "http", "https"));
        IntentFilter picker = IntentFilter.create(Intent.ACTION_GET_CONTENT, "image/*");
        picker.addCategory(Intent.CATEGORY_OPENABLE);
        installSystemActivity(picker);
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        page = shadowOf(JsBridge.gWebView);
        lastLoaded = page.getLastLoadedUrl();
        reloads = page.getReloadInvocations();
        System.out.println("loaded " + lastLoaded);

        JsCallback jsApi = (JsCallback) page.getJavascriptInterface("JsApi");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("host.calls")))) {
            if (line.trim().isEmpty()) {
                continue;
            }
            System.out.println("call " + line);
            JSONObject call = JSON.parseObject(line);
            jsApi.onScript(call.getString("callback_id"), line);
            pump();
            ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
            if (request != null) {
                pick(request.intent, call.getString("host_picture"));
                pump();
            }
        }
    }

    /** The user's part in the picker: picks the file named by the call's host_picture, or cancels without one. */
    private void pick(Intent request, String picture) throws Exception {
        if (picture == null) {
            shadowOf(activity).receiveResult(request, Activity.RESULT_CANCELED, null);
            return;
        }
        Uri uri = Uri.parse("content://host.pictures/" + Paths.get(picture).getFileName());
        shadowOf(app.getContentResolver()).registerInputStream(uri, new FileInputStream(picture));
        shadowOf(activity).receiveResult(request, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static IntentFilter filter(String action, String... schemes) {
        IntentFilter filter = new IntentFilter(action);
        for (String scheme : schemes) {
            filter.addDataScheme(scheme);
        }
        return filter;
    }

    private void installSystemActivity(IntentFilter filter) {
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        ComponentName component = new ComponentName("android", filter.getAction(0));
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(component);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /** Runs the main looper and the services the app started until no answer came for QUIET_MILLIS. */
    @SuppressWarnings("unchecked")
    private void pump() throws Exception {
        ShadowLooper main = shadowOf(Looper.getMainLooper());
        long start = System.currentTimeMillis();
        long last = start;
        while (System.currentTimeMillis() - last < QUIET_MILLIS && System.currentTimeMillis() - start < MAX_WAIT_MILLIS) {
            Intent service;
            while ((service = shadowOf(app).getNextStartedService()) != null) {
                Class<? extends Service> type = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
                Robolectric.buildService(type, service).create().startCommand(0, 1);
            }
            ShadowSystemClock.advanceBy(Duration.ofMillis(10));
            do {
                if (report()) {
                    last = System.currentTimeMillis();
                }
                if (main.isIdle()) {
                    break;
                }
                main.runOneTask();
            } while (true);
            Thread.sleep(10);
        }
    }

    private boolean report() {
        boolean answered = false;
        // Each answer is a new String, so the same answer twice still shows as a new object
        if (page.getLastLoadedUrl() != lastLoaded) {
            lastLoaded = page.getLastLoadedUrl();
            System.out.println("answer " + lastLoaded);
            answered = true;
        }
        if (page.getReloadInvocations() != reloads) {
            reloads = page.getReloadInvocations();
            System.out.println("page reloaded");
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("started activity " + started.toUri(0));
        }
        return answered;
    }
}
