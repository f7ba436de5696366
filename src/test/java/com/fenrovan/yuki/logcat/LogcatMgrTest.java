/*
 * Tests LogcatMgr, which copies this process's lines from the device log into one timestamped file
 * under mergeelf/logcat on external storage. The tests append lines to a buffer file, and setUp
 * fixes the pid at 4242 so lines with that pid count as the process's own. Capture runs off the
 * test thread, so the tests poll the output file with await before asserting. Two capture modes
 * appear: streaming, headed by the logcat command with --pid, and a repeated dump, used after
 * logcat reports an error. init also keeps only the newest logs and switches to internal storage
 * when external storage is unmounted.
 */
package com.fenrovan.yuki.logcat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowProcess;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.util.Arrays;
import java.util.Set;
import java.util.function.BooleanSupplier;

/** The device's log buffer is the file LOGCAT_BUFFER, read by the logcat stand-in in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LogcatMgrTest {
    /**
     * The path comes from the LOGCAT_BUFFER environment variable; if that is unset, new File(null)
     * throws and every test fails.
     */
    private final File buffer = new File(System.getenv("LOGCAT_BUFFER"));
    private Application app;
    private LogcatMgr mgr;
    private File logDir;

    @Before
    public void setUp() {
        // Lines whose pid column is 4242 belong to this process; lines with pid 1111 belong to
        // another and must not be copied.
        ShadowProcess.setPid(4242);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        app = RuntimeEnvironment.getApplication();
        // Deleted so each test starts with an empty log; the error test depends on the buffer
        // being absent.
        buffer.delete();
        mgr = LogcatMgr.getInstance("mergeelf", app);
        mgr.init("mergeelf", app); // this test's storage
        logDir = new File(Environment.getExternalStorageDirectory(), "mergeelf/logcat");
    }

    private void log(String... lines) throws Exception {
        buffer.getParentFile().mkdirs();
        // CREATE and APPEND let successive calls add lines, as new log entries would.
        Files.write(buffer.toPath(), (String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8),
                StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    private String capture() throws Exception {
        File[] logs = logDir.listFiles();
        // Returns an empty string unless exactly one log file exists, so having none, or a stray
        // second file, makes every containment check fail.
        return logs == null || logs.length != 1 ? "" : new String(Files.readAllBytes(logs[0].toPath()), StandardCharsets.UTF_8);
    }

    /**
     * Checks every 50 ms and fails with "timed out" once millis have passed without the condition
     * holding.
     */
    private static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(50);
        }
    }

    private boolean captured(String text) {
        try {
            // Read errors, such as the file not existing yet, count as "not yet", so await simply
            // tries again.
            return capture().contains(text);
        } catch (Exception e) {
            return false;
        }
    }

    @Test
    public void startRecordsThisProcessesLinesUntilStopped() throws Exception {
        log("12-17 10:00:00.100  4242  4250 I GameLog: hello",
                "12-17 10:00:00.200  1111  1112 I Other: not mine",
                "12-17 10:00:00.300  4242  4251 D Gfx: D/Surface dequeue");
        mgr.start();
        await(() -> captured("hello"), 5000);
        log("12-17 10:00:01.000  4242  4250 I GameLog: while running");
        await(() -> captured("while running"), 5000);
        mgr.stop();
        // These lines come after stop. The half-second sleep gives any reader still running time
        // to copy them, which the line count below would catch.
        log("12-17 10:00:02.000  4242  4250 I GameLog: after stop", "12-17 10:00:03.000  4242  4250 I GameLog: later still");
        Thread.sleep(500);

        String[] lines = capture().split("\n");
        // Three lines: the command header and the two GameLog lines. The 1111 line is dropped, and
        // so is the pid-4242 D/Surface line.
        assertEquals(3, lines.length);
        assertEquals("使用命令:logcat --pid=4242", lines[0]);
        // Each copied line is prefixed with its write time as yyyy-MM-dd-HH:mm:ss followed by two
        // spaces.
        assertTrue(lines[1], lines[1].matches("\\d{4}-\\d\\d-\\d\\d-\\d\\d:\\d\\d:\\d\\d  12-17 10:00:00.100  4242  4250 I GameLog: hello"));
        assertTrue(lines[2], lines[2].endsWith("while running"));
        assertTrue(logDir.listFiles()[0].getName().matches("com\\.fenrovan\\.mergeelf-.*\\.log"));
    }

    @Test
    public void afterAnErrorFromLogcatTheLogIsDumpedEveryFiveSeconds() throws Exception {
        mgr.start(); // no buffer yet: logcat reports an error
        Thread.sleep(500);
        // Each line is 81 bytes with its newline, so 1500 of them make 121,500 bytes, more than
        // the usual 64 KiB Linux pipe buffer.
        String[] more = new String[1500]; // a dump larger than a pipe holds
        Arrays.fill(more, "12-17 10:00:00.150  4242  4250 I GameLog: one of many lines that fill the buffer");
        log(more);
        log("12-17 10:00:00.100  4242  4250 I GameLog: dumped",
                "12-17 10:00:00.200  1111  1112 I Other: not mine");
        await(() -> captured("使用log刷新的方式记录"), 5000);
        log("12-17 10:00:04.000  4242  4250 I GameLog: next round");
        // Eight seconds leaves room for a whole refresh period after the first dump.
        await(() -> captured("next round"), 8000);
        mgr.stop();
        String capture = capture();
        // The dump mode writes its own header in place of the command line, and it still drops
        // lines from other pids.
        assertTrue(capture, capture.startsWith("使用log刷新的方式记录\n") && capture.contains("GameLog: dumped"));
        assertFalse(capture.contains("not mine"));
    }

    @Test
    public void unixTimeIsTheCurrentSecond() {
        long before = System.currentTimeMillis() / 1000;
        // getDateUnix returns whole seconds as a string; the test bounds it by clock readings
        // taken before and after the call.
        long unix = Long.parseLong(MyDate.getDateUnix());
        assertTrue(unix + " not in " + before + "..", before <= unix && unix <= System.currentTimeMillis() / 1000);
    }

    @Test
    public void logsAreListedAndReadAndInitKeepsTheFiveNewest() throws Exception {
        // Seven logs whose modification times rise with the day, so the five newest are days 3 to
        // 7.
        for (int day = 1; day <= 7; day++) {
            File file = new File(logDir, "com.fenrovan.mergeelf-2026-12-0" + day + "-10:00:00.log");
            Files.write(file.toPath(), ("log of day " + day).getBytes(StandardCharsets.UTF_8));
            file.setLastModified(1_700_000_000_000L + day * 60_000L);
        }
        // A file without the .log suffix, which must not be listed.
        Files.write(new File(logDir, "notes.txt").toPath(), new byte[]{1});
        mgr.init("mergeelf", app);

        // getAllLogs gives the file names without .log, joined by "|".
        Set<String> kept = Set.of(mgr.getAllLogs().split("\\|"));
        assertEquals(5, kept.size());
        for (int day = 3; day <= 7; day++) {
            assertTrue(kept.contains("com.fenrovan.mergeelf-2026-12-0" + day + "-10:00:00"));
        }
        // A name without its time part is enough to find a log. The pruned day-1 log gives an
        // empty string.
        assertEquals("log of day 7", mgr.getFile("com.fenrovan.mergeelf-2026-12-07"));
        assertEquals("", mgr.getFile("com.fenrovan.mergeelf-2026-12-01"));

        // With storage unmounted, init uses mergeelf/logcat under the app's internal files
        // directory, where no logs exist yet.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_UNMOUNTED);
        mgr.init("mergeelf", app);
        assertEquals("", mgr.getAllLogs());
        assertTrue(new File(app.getFilesDir(), "mergeelf/logcat").isDirectory());
    }
}
