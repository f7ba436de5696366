/*
 * Tests SDKAnalyticsHelper against a local ReportServer, whose received requests the test reads
 * back as "path body" strings. init posts to /api/user/init and answers through a callback. pay
 * posts a pay report and keeps it in shared preferences if the post fails; a later init resends
 * the stored reports in one restore call. Some posts wait on the main looper, so the tests advance
 * Robolectric's clock with idleFor. Each test finds a free port and points the helper at it
 * through a system property.
 */
package com.quanefen.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.fenrovan.stubs.MediaStoreProvider;
import com.fenrovan.stubs.ReportServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.ServerSocket;
import java.time.Duration;
import java.util.Arrays;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class SDKAnalyticsHelperTest {
    private Application app;
    private ReportServer server;
    private int port;
    private final BlockingQueue<Boolean> inits = new LinkedBlockingQueue<>();

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // Lets calls to the media authority reach MediaStoreProvider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        // Opening and closing a socket on port 0 finds a free port. The server starts on it later,
        // so a test that never calls startServer has nothing listening there.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        System.setProperty("quanefen.analytics.url", "http://127.0.0.1:" + port);
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        // Stops the previous server first so the port can be reused; the new server's taken()
        // starts empty.
        if (server != null) {
            server.stop();
        }
        server = new ReportServer(port);
    }

    private boolean initOk(SDKAnalyticsHelper helper) throws InterruptedException {
        // The answer is queued so the test thread can wait up to 10 s for it; no answer in that
        // time fails the test.
        helper.init(app, 7, "google", inits::add);
        Boolean ok = inits.poll(10, TimeUnit.SECONDS);
        assertTrue("init gave no answer", ok != null);
        return ok;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    private Set<String> paths() {
        // Each request is stored as "path body", so the first space-separated token is the path.
        return server.taken().stream().map(request -> request.split(" ")[0]).collect(Collectors.toSet());
    }

    private Set<String> storedReports() {
        // Failed pay reports are kept as a string set under this preference file and key.
        return app.getSharedPreferences("_sdk_analytics_restore_pay_report", 0)
                .getStringSet("_sdk_analytics_restore_pay_report", Set.of());
    }

    @Test
    public void initGetsAUserIdAndAFailedPayReportIsResentAfterTheNextInit() throws Exception {
        startServer();
        assertTrue(initOk(new SDKAnalyticsHelper()));
        String init = server.taken().get(0);
        assertTrue(init, init.startsWith("/api/user/init {\"app_id\":7,\"device_id\":"));
        assertTrue(init, init.contains("\"channel\":\"google\"") && init.contains("\"pkg_name\":\"com.fenrovan.mergeelf\""));
        // Waits until no thread is running code from a nested class of SDKAnalyticsHelper, that
        // is, until handling of the reply has finished.
        await(() -> Thread.getAllStackTraces().values().stream().flatMap(Arrays::stream)
                .noneMatch(frame -> frame.getClassName().startsWith(SDKAnalyticsHelper.class.getName() + "$"))); // the reply's thread is free
        // Runs main-looper tasks due within 3 s, so anything the first init scheduled happens
        // before the next steps.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

        SDKAnalyticsHelper helper = new SDKAnalyticsHelper();
        assertTrue(initOk(helper));
        startServer(); // a server that no longer knows the user: the report gets 404
        helper.pay("order-1", "gems", 600, "USD");
        // Polls because the report is posted off the test thread; the 404 leaves it stored.
        await(() -> !storedReports().isEmpty());
        assertTrue(storedReports().iterator().next().contains("\"order_id\":\"order-1\""));

        // A fresh helper's init, after the 3 s looper advance, sends the stored report to
        // restore_pay_report as a JSON array with user_id 1, and the store is then emptied.
        assertTrue(initOk(new SDKAnalyticsHelper()));
        assertEquals(Set.of("/api/user/init", "/api/product/pay_report"), paths());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        await(() -> storedReports().isEmpty());
        String resent = server.taken().get(2);
        assertTrue(resent, resent.startsWith("/api/product/restore_pay_report [{\"user_id\":1,") && resent.contains("order-1"));
    }

    @Test
    public void withoutAReplyInitFailsAndPayInitsAgainFirst() throws Exception {
        SDKAnalyticsHelper helper = new SDKAnalyticsHelper();
        // No server is listening yet, so init reports false.
        assertEquals(false, initOk(helper));

        startServer();
        // pay on a helper whose init failed first posts init, then the pay report with the new
        // user_id 1, and stores nothing.
        helper.pay("order-2", "coins", 99, "USD");
        await(() -> server.taken().size() == 2);
        assertTrue(server.taken().get(0).startsWith("/api/user/init"));
        assertTrue(server.taken().get(1).startsWith("/api/product/pay_report {\"user_id\":1,"));
        assertTrue(storedReports().isEmpty());
    }

    @Test
    public void setUserIdIsPostedTwoSecondsLater() throws Exception {
        startServer();
        SDKAnalyticsHelper helper = new SDKAnalyticsHelper();
        assertTrue(initOk(helper));
        helper.setUserId("player-9");
        // At 1.9 s of looper time set_user_id has not been posted; the 200 ms sleep gives it room
        // to appear if it had been.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1900));
        Thread.sleep(200);
        assertEquals(1, server.taken().size());
        // The last 100 ms reaches the 2 s mark, and the post follows with the login id and
        // target_api 2.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        await(() -> server.taken().size() == 2);
        assertEquals("/api/user/set_user_id {\"user_id\":1,\"login_user_id\":\"player-9\",\"target_api\":2}", server.taken().get(1));
    }
}
