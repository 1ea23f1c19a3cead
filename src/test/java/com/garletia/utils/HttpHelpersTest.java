package com.garletia.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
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
import java.util.List;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpHelpersTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void downloadUtilsAndHttpUtilsReachTheServer() throws Exception {
        AppHarness.launch();
        byte[] file = new byte[50_000];
        new Random(3).nextBytes(file);
        BlockingQueue<String> requests = new LinkedBlockingQueue<>();
        HttpServer server = AppHarness.httpServer(exchange -> {
            byte[] body = exchange.getRequestBody().readAllBytes();
            requests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + new String(body, StandardCharsets.UTF_8));
            byte[] reply = exchange.getRequestURI().getPath().equals("/file.bin") ? file : new byte[0];
            exchange.sendResponseHeaders(200, reply.length == 0 ? -1 : reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            File target = new File(tmp.getRoot(), "dl/file.bin");
            DownloadUtils.downloadFile("task-7", base + "/file.bin", target.getPath());
            List<String> answers = AppHarness.awaitAnswers("task-7",
                    answer -> JSON.parseObject(answer).getJSONObject("data").getBooleanValue("is_finished"), 20_000);
            assertTrue(JSON.parseObject(answers.get(0)).getJSONObject("data").getBooleanValue("is_start"));
            assertArrayEquals(file, Files.readAllBytes(target.toPath()));
            requests.clear();

            HttpUtils.doGet(base + "/ping?x=1", "", "");
            assertEquals("GET /ping?x=1 ", requests.poll(10, TimeUnit.SECONDS));
            HttpUtils.doPost(base + "/form", "{\"name\":\"ann\"}", "");
            assertEquals("POST /form name=ann", requests.poll(10, TimeUnit.SECONDS));
        } finally {
            server.stop(0);
        }
    }
}
