/*
 * Drives DownloadUtils and HttpUtils against a local HttpServer whose handler logs every request
 * as "METHOD URI X-Token body". The handler serves /file.bin, honours a Range start on it, and
 * answers 404 for every other path. Downloads report through answers tagged with their task id,
 * collected with AppHarness.awaitAnswers, while doGet and doPost are checked through the request
 * log. The single test covers failed downloads, resuming from a .download partial file, a folder
 * as target, and how GET and POST encode their JSON parameters.
 */
package com.garletia.utils;

import static com.garletia.AppHarness.code;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.garletia.AppHarness;
import com.sun.net.httpserver.HttpServer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {

    /**
     * JUnit gives each test a fresh directory and deletes it afterwards, so targets and partial
     * files don't carry over between runs.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Reads data.is_finished from an answer; it serves as the predicate that ends the wait for a
     * download's answers.
     */
    private static boolean finished(String answer) {
        return JSON.parseObject(answer).getJSONObject("data").getBooleanValue("is_finished");
    }

    @Test
    public void downloadUtilsAndHttpUtilsReachTheServer() throws Exception {
        AppHarness.launch();
        byte[] file = new byte[50_000];
        // The fixed seed makes the 50 000 bytes the same on every run, so a mismatch can be
        // reproduced.
        new Random(3).nextBytes(file);
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        // These collections are thread-safe because the handler fills them on server threads while
        // the test reads them.
        List<String> ranges = new CopyOnWriteArrayList<>();
        HttpServer server = AppHarness.httpServer(exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " "
                    + exchange.getRequestHeaders().getFirst("X-Token") + " " + new String(body, StandardCharsets.UTF_8));
            boolean found = exchange.getRequestURI().getPath().equals("/file.bin");
            String range = exchange.getRequestHeaders().getFirst("Range");
            int from = 0;
            if (found && range != null) {
                ranges.add(range);
                // Keeps only the digits of the header, so "bytes=20000-" gives 20000; the handler
                // understands nothing beyond an open-ended start.
                from = Integer.parseInt(range.replaceAll("\\D", ""));
            }
            byte[] reply = found ? Arrays.copyOfRange(file, from, file.length) : new byte[0];
            // A start of 20000 yields the last 30 000 bytes with status 206, and a start of 0
            // yields the whole file with 200. Any other path gets 404, and -1 tells HttpServer to
            // send no body.
            exchange.sendResponseHeaders(found ? (from > 0 ? 206 : 200) : 404, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // three downloads that fail, then one that resumes what an earlier try left
            for (int i = 0; i < 3; i++) {
                // These downloads are not awaited here; their answers are collected only after
                // task-7 has been started as well.
                DownloadUtils.downloadFile("missing-" + i, base + "/missing.bin", new File(tmp.getRoot(), "missing-" + i).getPath());
            }
            File target = new File(tmp.newFolder("dl"), "file.bin");
            // Leaves the first 20 000 bytes under the target name plus .download, so the download
            // has to continue from that partial file; the Range check below proves it did.
            Files.write(new File(target.getPath() + ".download").toPath(), Arrays.copyOf(file, 20_000));
            DownloadUtils.downloadFile("task-7", base + "/file.bin", target.getPath());
            for (int i = 0; i < 3; i++) {
                assertEquals(-1, code(AppHarness.awaitAnswers("missing-" + i, answer -> true, 20_000).get(0)));
                // A failed download must not leave a file at the target path.
                assertFalse(new File(tmp.getRoot(), "missing-" + i).exists());
            }
            List<String> answers = AppHarness.awaitAnswers("task-7", HttpHelpersTest::finished, 20_000);
            assertTrue(JSON.parseObject(answers.get(0)).getJSONObject("data").getBooleanValue("is_start"));
            // The result must equal all 50 000 bytes: 20 000 from the partial file plus 30 000
            // served from that offset.
            assertArrayEquals(file, Files.readAllBytes(target.toPath()));
            // Exactly one ranged request reached /file.bin, and it started at the partial file's
            // size.
            assertEquals(Arrays.asList("bytes=20000-"), ranges);

            // the downloaded file can't take the place of a folder
            DownloadUtils.downloadFile("task-8", base + "/file.bin", tmp.newFolder("saves").getPath());
            // Waits for either a failure or a finished answer; the last one collected must be the
            // failure, because a folder already occupies the target path.
            answers = AppHarness.awaitAnswers("task-8", answer -> code(answer) == -1 || finished(answer), 20_000);
            assertEquals(-1, code(answers.get(answers.size() - 1)));
            // Drops the download entries from the log, so the polls below see only the helper
            // calls.
            requests.clear();

            // The params JSON is appended to the URL's existing query and the header JSON becomes
            // request headers: x=1 plus y=2 gives /ping?x=1&y=2, with X-Token t1 and an empty
            // body.
            HttpUtils.doGet(base + "/ping?x=1", "{\"y\":\"2\"}", "{\"X-Token\":\"t1\"}");
            assertEquals("GET /ping?x=1&y=2 t1 ", requests.poll(10, TimeUnit.SECONDS));
            // For POST the params JSON becomes a form body, so {"name":"ann"} is sent as name=ann.
            HttpUtils.doPost(base + "/form", "{\"name\":\"ann\"}", "{\"X-Token\":\"t2\"}");
            assertEquals("POST /form t2 name=ann", requests.poll(10, TimeUnit.SECONDS));
            // a form that is no JSON object is not sent
            HttpUtils.doPost(base + "/form", "name=ann", "");
            // A negative check can only wait: nothing may arrive within one second.
            assertNull(requests.poll(1, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
