/*
 * Exercises the two picture commands end to end under Robolectric. Each test launches the activity
 * through AppHarness, issues a command by name with a task_id, then supplies the outside side
 * itself: a gallery pick through the shadow content resolver and activity result, or an upload
 * endpoint on a local HttpServer. It then waits for the answer tagged with that task_id and checks
 * its code and data. Success answers carry code 0, while cancelled or failed ones carry -1.
 */
package com.garletia.common;

import static com.garletia.AppHarness.call;
import static com.garletia.AppHarness.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.alibaba.fastjson.JSON;
import com.cocos.service.AppActivity;
import com.garletia.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * Robolectric provides the Android framework on the JVM, so the activity, content resolver and
 * intents work without a device.
 */
@RunWith(RobolectricTestRunner.class)
public class PhotoPickerTest {

    @Test
    public void selectPictureCopiesThePickIntoTheCache_orAnswersMinusOneWhenCancelled() throws Exception {
        AppActivity activity = AppHarness.launch();
        // The bytes begin as a PNG signature does, but the test only compares them byte for byte
        // with the cached copy, so their exact content does not matter.
        byte[] picture = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
        Uri picked = Uri.parse("content://com.example.gallery/pictures/42");
        // Opening this content URI through the activity's resolver now yields the picture bytes,
        // although no provider exists at that authority.
        shadowOf(activity.getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(picture));

        call("selectPicture", "task_id", "pick-1");
        // The command must have started an activity for result; the shadow records that request
        // instead of launching anything, and this call takes the next recorded one.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, request.intent.getAction());
        assertEquals("image/*", request.intent.getType());
        // Returns the picked URI as a successful result for that same request intent, which is
        // what the app's result handling has to copy from.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(picked));
        // Waits up to 5 000 ms for answers tagged pick-1, with a predicate that accepts any
        // answer, and uses the first.
        String answer = AppHarness.awaitAnswers("pick-1", a -> true, 5_000).get(0);
        assertEquals(0, code(answer));
        File copy = new File(JSON.parseObject(answer).getJSONObject("data").getString("path"));
        // The copy must sit directly in the cache directory, not merely somewhere below it.
        assertEquals(activity.getCacheDir(), copy.getParentFile());
        assertArrayEquals(picture, Files.readAllBytes(copy.toPath()));

        call("selectPicture", "task_id", "pick-2");
        request = shadowOf(activity).getNextStartedActivityForResult();
        // A cancelled result has no data intent, so nothing was picked and the answer must carry
        // code -1.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_CANCELED, null);
        assertEquals(-1, code(AppHarness.awaitAnswers("pick-2", a -> true, 5_000).get(0)));
    }

    @Test
    public void uploadPicturePostsTheFile_orAnswersMinusOneWhenItIsMissing() throws Exception {
        AppActivity activity = AppHarness.launch();
        File picture = new File(activity.getCacheDir(), "avatar.png");
        // A real file in the cache gives the upload bytes to read, and its name is what the
        // multipart filename has to echo.
        Files.write(picture.toPath(), "picture-bytes".getBytes(StandardCharsets.UTF_8));
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        HttpServer server = AppHarness.httpServer(exchange -> {
            // The whole request body is copied before any reply is sent, so by the time the answer
            // arrives, received holds the complete body.
            exchange.getRequestBody().transferTo(received);
            byte[] reply = "{\"url\":\"https://cdn.example/avatar.png\"}".getBytes(StandardCharsets.UTF_8);
            // Sends a fixed length so the client knows where the reply ends; the app must return
            // this text verbatim as the answer's data string.
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        try {
            // The URL is built from the port the server actually got.
            String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/upload";
            call("uploadPicture", "task_id", "up-1", "url", url, "file_path", picture.getPath());
            String answer = AppHarness.awaitAnswers("up-1", a -> true, 10_000).get(0);
            assertEquals(0, code(answer));
            assertEquals("{\"url\":\"https://cdn.example/avatar.png\"}", JSON.parseObject(answer).getString("data"));
            String body = received.toString(StandardCharsets.UTF_8);
            // Checks only that the multipart body names the file and holds its content, not the
            // boundary or other headers; the body itself is the failure message.
            assertTrue(body, body.contains("filename=\"avatar.png\"") && body.contains("picture-bytes"));

            // Points at a file that was never written, so the answer must carry -1.
            call("uploadPicture", "task_id", "up-2", "url", url, "file_path", new File(activity.getCacheDir(), "none.png").getPath());
            assertEquals(-1, code(AppHarness.awaitAnswers("up-2", a -> true, 5_000).get(0)));
        } finally {
            // Stops the server with no delay even when an assertion fails, so it does not outlive
            // the test.
            server.stop(0);
        }
    }
}
