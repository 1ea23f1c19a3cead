package com.garletia.adjust;

import static com.garletia.AppHarness.call;
import static com.garletia.AppHarness.code;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;

import com.adjust.sdk.Adjust;
import com.cocos.service.AppActivity;
import com.facebook.AccessToken;
import com.garletia.AppHarness;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;
import java.util.regex.Pattern;

@RunWith(RobolectricTestRunner.class)
public class AttributionAndFacebookTest {

    private Application app;

    @Before
    public void launch() {
        app = RuntimeEnvironment.getApplication();
        AppHarness.launch();
    }

    @After
    public void signOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    private void cacheVirtualPackage() throws Exception {
        String cached = "{\"attribution\":\"{\\\"network\\\":\\\"Organic\\\"}\",\"gaid\":\"gaid-1\",\"adid\":\"adid-1\"}";
        Files.write(new File(app.getFilesDir(), "AdjustAttributionJson").toPath(), cached.getBytes(StandardCharsets.UTF_8));
    }

    private static boolean adjustLogged(String regex, long waitMillis) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex, Pattern.DOTALL);
        long deadline = System.currentTimeMillis() + waitMillis;
        do {
            for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Adjust")) {
                if (pattern.matcher(item.msg).find()) {
                    return true;
                }
            }
            Thread.sleep(50);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }

    @Test
    public void attributionFromAdjust_orFromTheCachedVirtualPackage() throws Exception {
        // Adjust's server can't answer here, so Adjust has no attribution yet
        assertEquals("{}", call("getAttribution"));

        cacheVirtualPackage();
        assertEquals("{\"network\":\"Organic\"}", call("getAttribution"));
        assertEquals("gaid-1", call("getGaid"));
    }

    @Test
    public void trackEventAndPausesReachAdjust_exceptEventsInTheVirtualPackage() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.INTERNET);
        // offline, Adjust queues what is tracked and sends nothing
        Adjust.setOfflineMode(true);
        AdjustSDK.get().init(app, "abc123abc123", "sandbox");

        call("trackEvent", "event_name", "ev1tok", "amount", 2.5, "currency", "USD", "order_id", "order-9",
                "callback_params", "{\"k\":\"v\"}", "partner_params", "{\"p\":\"q\"}");
        assertTrue(adjustLogged("Added package \\d+ \\(event\\(2\\.50000 USD, 'ev1tok'\\)\\)", 5_000));
        assertTrue(adjustLogged("callback_params\\s+\\{\"k\":\"v\"\\}.*deduplication_id\\s+order-9.*partner_params\\s+\\{\"p\":\"q\"\\}", 5_000));
        // an event with no amount is no revenue
        call("trackEvent", "event_name", "ev3tok");
        assertTrue(adjustLogged("Added package \\d+ \\(event'ev3tok'\\)", 5_000));

        // AdjustLifecycleCallbacks tells Adjust of the activity's pause
        Robolectric.buildActivity(AppActivity.class).setup().pause();
        assertTrue(adjustLogged("Subsession end", 5_000));

        cacheVirtualPackage();
        call("trackEvent", "event_name", "ev2tok", "amount", 1.0, "currency", "USD");
        assertFalse(adjustLogged("ev2tok", 1_000));
    }

    @Test
    public void facebookSignedOut() throws Exception {
        assertEquals("", call("getFacebookToken"));
        assertEquals("", call("getFacebookUserId"));
        assertEquals("false", call("isFacebookLogin"));
        assertEquals(null, call("initFacebook"));
        assertEquals(null, call("shareLinkByFacebook", "url", "https://example.org/invite"));

        AppHarness.callPage("{\"callback_id\":\"c1\",\"func_name\":\"loginFacebook\"}");
        assertEquals(-1, code(AppHarness.awaitAnswers("loginFacebook", answer -> true, 5_000).get(0)));
    }

    @Test
    public void facebookSignedInWithAToken() {
        AccessToken.setCurrentAccessToken(new AccessToken("tok-1", "user-1", new Date(System.currentTimeMillis() + 3_600_000)));
        assertEquals("tok-1", call("getFacebookToken"));
        assertEquals("user-1", call("getFacebookUserId"));
        assertEquals("true", call("isFacebookLogin"));

        AccessToken.setCurrentAccessToken(new AccessToken("tok-0", "user-1", new Date(System.currentTimeMillis() - 1)));
        assertEquals("false", call("isFacebookLogin"));
    }
}
