/*
 * Runs the app's bridge commands inside a Robolectric-launched AppActivity and checks both their
 * answers and their side effects on Android: started intents, toasts, dialogs, clipboard,
 * vibration, files and the WebView. Each test sends a command through AppHarness.call as a name
 * followed by field name and value pairs, then reads the answer's result code with code or its
 * "data" object with data. A code of 0 marks success and -1 marks failure. Download tests serve
 * bytes from a local HttpServer, and file tests work only under the per-test temporary folder.
 */
package com.garletia.bridge;

import static com.garletia.AppHarness.call;
import static com.garletia.AppHarness.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.cocos.service.AppActivity;
import com.garletia.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Locale;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BridgeCommandsTest {

    /**
     * A fresh folder tree for each test, deleted afterwards, so paths written by one file test
     * never exist in another.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private Application app;
    private AppActivity activity;

    /**
     * Runs before every test, so each test starts with a newly launched activity and the
     * Robolectric application whose shadows record started activities.
     */
    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        activity = AppHarness.launch();
    }

    /**
     * Parses an answer and returns its "data" object, for commands such as isAppInstalled or
     * getPrivateDir that report fields there instead of a bare string.
     */
    private static JSONObject data(String answer) {
        return JSON.parseObject(answer).getJSONObject("data");
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Arguments alternate entry name and content, so the count must be even: ("a.txt", "x",
     * "b/c.txt", "y") makes two entries. Names are written as given, "../" included, which the
     * escape test relies on.
     */
    private static void zip(File zip, String... namesAndContents) throws Exception {
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndContents[i]));
                out.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    @Test
    public void appAndDeviceInfo() {
        // Fixes the battery capacity and Android ID so that getBatteryLevel and getAndroidId have
        // known answers; answers are strings, so 57 comes back as "57".
        shadowOf((BatteryManager) app.getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 57);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");

        assertEquals("Garletia", call("getAppName"));
        assertEquals("com.garletia.game", call("getPackageName"));
        assertEquals("1.0", call("getVersionName"));
        assertEquals("1", call("getVersionCode"));
        assertEquals("57", call("getBatteryLevel"));
        assertEquals("mobile", call("getNetworkType"));
        assertEquals("a1b2c3", call("getAndroidId"));
        // Only non-empty and stable across two calls is checked, since its value is not fixed by
        // the test.
        String identifier = call("getIdentifier");
        assertFalse(identifier.isEmpty());
        assertEquals(identifier, call("getIdentifier"));
        assertEquals(Build.MANUFACTURER, call("getDeviceManufacturer"));
        assertEquals(Build.MODEL, call("getDeviceModel"));
        assertEquals(Build.DEVICE, call("getDeviceName"));
        assertEquals(Build.BRAND, call("getDeviceBrand"));
        // A fixed "35", so this depends on the SDK level the runner uses; "en" below likewise
        // depends on the run's default locale.
        assertEquals("35", call("getDeviceSDK"));
        assertEquals(Build.VERSION.RELEASE, call("getDeviceAndroidVersion"));
        assertEquals("en", call("getDeviceDefaultLanguage"));
        assertTrue(JSON.parseObject(call("getSimInfo")).containsKey("sim_state"));

        // With the runner's default network the answer was "mobile"; with no active network it
        // must become "none".
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertEquals("none", call("getNetworkType"));
    }

    @Test
    public void nativeCommands() {
        assertEquals(0, code(call("goToAppSetting")));
        // getNextStartedActivity takes the oldest recorded launch off the queue, so each check
        // consumes exactly one intent, in order.
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:com.garletia.game", settings.getDataString());

        assertTrue(data(call("isAppInstalled", "packageName", "com.garletia.game")).getBooleanValue("is_installed"));
        // Nothing registers com.whatsapp in the test's package manager, so the answer is false.
        assertFalse(data(call("isAppInstalled", "packageName", "com.whatsapp")).getBooleanValue("is_installed"));

        call("openURL", "url", "https://example.org/news");
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse("https://example.org/news"), view.getData());

        call("setClipboard", "content", "copied text");
        assertEquals("copied text", call("getClipboard"));

        call("vibrate", "milliseconds", 120);
        assertEquals(120, shadowOf((android.os.Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getMilliseconds());

        call("showToast", "content", "saved");
        assertEquals("saved", ShadowToast.getTextOfLatestToast());

        call("showDialog", "title", "Quit?", "content", "Leave the game", "okText", "Yes", "cancelText", "No");
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Leave the game", shadowOf(dialog).getMessage().toString());
        // A button click posts the dismissal to the main looper; without idle the dialog would
        // still be showing at the check.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());

        assertEquals(Locale.getDefault().getLanguage(), call("getLanguage"));
        assertEquals(Locale.getDefault().getCountry(), call("getCountry"));

        call("changeScreen", "screenCode", "0");
        // Orientation 0 is ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, the value screenCode "0"
        // must end in.
        assertEquals(0, activity.getRequestedOrientation());
    }

    @Test
    public void fileCommands() throws Exception {
        File dir = tmp.newFolder();
        // The "saves" folder does not exist yet, so a 0 answer requires writeFileContent to create
        // missing parent folders.
        File file = new File(dir, "saves/slot.txt");
        assertEquals(0, code(call("writeFileContent", "save_path", file.getPath(), "file_content", "level=3")));
        assertEquals("level=3", call("readFileContent", "file_path", file.getPath()));
        assertTrue(data(call("isFileExists", "file_path", file.getPath())).getBooleanValue("is_exists"));
        assertTrue(data(call("isPathExists", "path", dir.getPath())).getBooleanValue("is_exists"));

        File copy = new File(dir, "copy/slot.txt");
        call("copyFile", "src_path", file.getPath(), "dst_path", copy.getPath());
        File moved = new File(dir, "moved.txt");
        call("moveFile", "src_path", copy.getPath(), "dst_path", moved.getPath());
        assertFalse(copy.exists());
        assertEquals("level=3", read(moved));
        // a copy of nothing, or a move that can't write, fails, and the move keeps its source
        assertEquals(-1, code(call("copyFile", "src_path", copy.getPath(), "dst_path", file.getPath())));
        assertEquals(-1, code(call("moveFile", "src_path", moved.getPath(), "dst_path", new File(file, "x/slot.txt").getPath())));
        assertEquals("level=3", read(moved));
        call("removeFile", "file_path", moved.getPath());
        assertFalse(moved.exists());

        File nested = new File(dir, "a/b");
        call("createDirectory", "path", nested.getPath());
        assertTrue(nested.isDirectory());
        // "a" still holds "b", so this passes only if removal takes the whole tree.
        call("removeDirectory", "path", new File(dir, "a").getPath());
        assertFalse(new File(dir, "a").exists());

        File fromAssets = new File(dir, "fd.properties");
        // Reads from the app's packaged assets, so filedownloader.properties must be among them.
        call("assetsToFile", "assets_name", "filedownloader.properties", "save_path", fromAssets.getPath());
        assertTrue(read(fromAssets).contains("process.non-separate=true"));

        assertEquals(activity.getExternalFilesDir("logs").getAbsolutePath(), data(call("getExternalDir", "name", "logs")).getString("path"));
        assertEquals(activity.getDir("saves", Context.MODE_PRIVATE).getAbsolutePath(), data(call("getPrivateDir", "name", "saves")).getString("path"));
    }

    @Test
    public void systemAndWhatsAppShare() throws Exception {
        // The image content does not matter; three bytes are enough for a file to share.
        File image = new File(activity.getCacheDir(), "shot.png");
        Files.write(image.toPath(), new byte[]{1, 2, 3});

        assertEquals(0, code(call("shareTextBySystem", "text", "join me")));
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the actual send intent in EXTRA_INTENT, so the text is read from that
        // inner intent.
        assertEquals("join me", chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));

        assertEquals(0, code(call("shareTextToApp", "text", "join me", "packageName", "com.example.chat")));
        assertEquals("com.example.chat", shadowOf(app).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getPackage());

        assertEquals(0, code(call("shareImageBySystem", "path", image.getPath(), "desc", "my score")));
        // The image leaves as a content Uri of this authority, not as a raw file path; the
        // WhatsApp share below must carry the same Uri.
        Uri shared = shadowOf(app).getNextStartedActivity().<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.garletia.game.FileProvider", shared.getAuthority());

        assertEquals(0, code(call("shareImageByWhatsApp", "path", image.getPath(), "desc", "my score")));
        Intent whatsApp = shadowOf(app).getNextStartedActivity();
        assertEquals("com.whatsapp", whatsApp.getPackage());
        assertEquals(shared, whatsApp.getParcelableExtra(Intent.EXTRA_STREAM));

        // WhatsApp absent: Android finds no activity for the intent
        shadowOf(app).checkActivities(true);
        assertEquals(-1, code(call("shareTextByWhatsApp", "text", "join me")));
        assertEquals(-1, code(call("shareImageByWhatsApp", "path", image.getPath())));
    }

    @Test
    public void emptyOrMissingFieldsAnswerMinusOne() {
        // An empty text or path counts the same as a missing field.
        assertEquals(-1, code(call("shareTextBySystem", "text", "")));
        assertEquals(-1, code(call("shareTextByWhatsApp")));
        assertEquals(-1, code(call("shareImageByWhatsApp", "path", "")));
        assertEquals(-1, code(call("parseDiffTxt")));
        assertEquals(-1, code(call("copyFile")));
    }

    @Test
    public void downloadFileAndDownloadFile2() throws Exception {
        // A fixed seed of 7 gives the same 200 000 bytes on every run, so the saved file can be
        // compared byte for byte.
        byte[] body = new byte[200_000];
        new Random(7).nextBytes(body);
        HttpServer server = AppHarness.httpServer(exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/pack.bin");
            // Only /pack.bin exists. For a 404, a length of -1 tells HttpServer that no body
            // follows.
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            if (found) {
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            for (String command : new String[]{"downloadFile", "downloadFile2"}) {
                File target = new File(tmp.getRoot(), command + "/pack.bin");
                call(command, "task_id", command + "-task", "url", base + "/pack.bin", "save_path", target.getPath());
                // Waits up to 20 000 ms for an answer to this task id whose data reports
                // is_finished; both commands must produce the same file.
                AppHarness.awaitAnswers(command + "-task", answer -> data(answer).getBooleanValue("is_finished"), 20_000);
                assertArrayEquals(body, Files.readAllBytes(target.toPath()));
            }

            File missing = new File(tmp.getRoot(), "missing.bin");
            call("downloadFile", "task_id", "missing-task", "url", base + "/missing.bin", "save_path", missing.getPath());
            // A 404 must end the task with code -1 and leave no partial file behind.
            AppHarness.awaitAnswers("missing-task", answer -> code(answer) == -1, 20_000);
            assertFalse(missing.exists());
        } finally {
            // Stops the server even when an assertion fails, so its port and thread do not outlive
            // the test.
            server.stop(0);
        }
    }

    @Test
    public void unzipFileThenParseDiffTxt() throws Exception {
        File zip = tmp.newFile("update.zip");
        // extra.txt is unpacked but never named in the diff, so it must not reach the running
        // folder.
        zip(zip, "code/main.js", "v2", "resource/img.png", "png", "extra.txt", "x");
        File unzipDir = tmp.newFolder("unzip");
        File running = tmp.newFolder("running");
        Files.write(new File(running, "old.txt").toPath(), new byte[]{1});

        assertEquals(0, code(call("unzipFile", "zipfile_path", zip.getPath(), "target_path", unzipDir.getPath())));
        assertEquals("v2", read(new File(unzipDir, "code/main.js")));

        File diff = tmp.newFile("diff.txt");
        Files.write(diff.toPath(), "U\tcode/main.js\nA\tresource/img.png\nD\told.txt\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, code(call("parseDiffTxt", "file_path", diff.getPath(), "unzip_path", unzipDir.getPath(), "running_path", running.getPath())));
        assertEquals("v2", read(new File(running, "main.js")));
        assertEquals("png", read(new File(running, "img.png")));
        assertFalse(new File(running, "old.txt").exists());

        // A zip that does not exist answers -1.
        assertEquals(-1, code(call("unzipFile", "zipfile_path", new File(tmp.getRoot(), "none.zip").getPath(), "target_path", unzipDir.getPath())));
    }

    @Test
    public void updatePathsStayInsideTheirFolders() throws Exception {
        File root = tmp.newFolder("game");
        File unzipDir = new File(root, "unzip");
        File running = new File(root, "running");
        // Both mkdirs calls must succeed, or the test stops here instead of failing later for an
        // unrelated reason.
        assertTrue(new File(unzipDir, "code").mkdirs() && running.mkdirs());
        File outsideRunning = new File(root, "keep.txt");
        Files.write(outsideRunning.toPath(), new byte[]{1});
        File outsideUnzip = new File(root, "secret.txt");
        Files.write(outsideUnzip.toPath(), new byte[]{1});
        File escaping = new File(root, "escape.js");
        Files.write(new File(unzipDir, "code/ok.js").toPath(), new byte[]{2});

        File zip = tmp.newFile("evil.zip");
        // "../escape.js" would land in game/ if joined naively. The entry must be skipped while
        // inside.txt is still unpacked and the call still answers 0.
        zip(zip, "../escape.js", "bad", "inside.txt", "good");
        assertEquals(0, code(call("unzipFile", "zipfile_path", zip.getPath(), "target_path", unzipDir.getPath())));
        assertFalse(escaping.exists());
        assertTrue(new File(unzipDir, "inside.txt").isFile());

        File diff = tmp.newFile("diff.txt");
        // "../keep.txt" points at game/keep.txt outside running, and "code/../../secret.txt" at
        // game/secret.txt outside unzip. Both lines must be ignored while code/ok.js is still
        // copied and the call answers 0.
        Files.write(diff.toPath(), "D\t../keep.txt\nU\tcode/../../secret.txt\nU\tcode/ok.js\n".getBytes(StandardCharsets.UTF_8));
        assertEquals(0, code(call("parseDiffTxt", "file_path", diff.getPath(), "unzip_path", unzipDir.getPath(), "running_path", running.getPath())));
        assertTrue(outsideRunning.exists());
        assertTrue(outsideUnzip.exists());
        assertTrue(new File(running, "ok.js").isFile());
    }

    @Test
    public void webViewAndAppControl() {
        // The count is taken first because the WebView may already have reloaded during launch;
        // only the one added reload is checked.
        int reloads = shadowOf(JsBridge.gWebView).getReloadInvocations();
        call("reloadWebView");
        assertEquals(reloads + 1, shadowOf(JsBridge.gWebView).getReloadInvocations());

        assertFalse(shadowOf(JsBridge.gWebView).didClearCacheIncludeDiskFiles());
        // isCleanFiles 1 must reach clearCache with disk files included, which was false before.
        call("clearWebViewCache", "isCleanFiles", 1);
        assertTrue(shadowOf(JsBridge.gWebView).didClearCacheIncludeDiskFiles());

        call("forceReloadWebView");
        assertTrue(activity.isFinishing());
        // forceReloadWebView finishes the current activity and starts AppActivity again.
        assertEquals(AppActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        call("restartApp");
        Intent restart = shadowOf(app).getNextStartedActivity();
        assertEquals(AppActivity.class.getName(), restart.getComponent().getClassName());
        // The restart intent must carry FLAG_ACTIVITY_CLEAR_TOP.
        assertNotEquals(0, restart.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP);
    }
}
