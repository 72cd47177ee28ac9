/*
 * Tests the Java and native crash catchers against Robolectric external storage, using g1 as the
 * app id for every log. Java crashes go through the catcher's private handleException by
 * reflection, so the test JVM keeps running. The tests check each entry's @#$--- ... ---@#$
 * framing, the toast, and append, replace and delete on the log file. A native crash ends its
 * process, so NativeCrashChild triggers it in a child JVM and the parent then reads the entry that
 * was left.
 */
package com.jaltano.nativecrashcatching.bncrash;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class CrashCatchingTest {

    // The catchers fix their folders when first loaded, so every test, and the child JVM, uses this one.
    static final Path SDCARD = Paths.get("target", "sdcard").toAbsolutePath();

    @Before
    public void mountSdCard() {
        // Mounted again before every test, because javaCrashLogs leaves the storage removed.
        ShadowEnvironment.setExternalStorageDirectory(SDCARD);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Both g1 logs are deleted so each test starts with no entries.
        JavaCrashCatching.getInstance().delJavaCrashFile("g1");
        NativeCrashCatching.getInstance().delNativeCrashFile("g1");
    }

    /** Runs the handler's own path for an uncaught exception, short of its System.exit. */
    private static void crash(Throwable ex) throws Exception {
        // init makes its handler the process default; putting the original back right away keeps
        // any other uncaught exception in the test JVM away from the catcher.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        JavaCrashCatching.getInstance().init(RuntimeEnvironment.getApplication(), "g1");
        Thread.setDefaultUncaughtExceptionHandler(original);
        // handleException is private, so it is reached by reflection; a true result is taken to
        // mean the exception was handled.
        Method handleException = JavaCrashCatching.class.getDeclaredMethod("handleException", Throwable.class);
        handleException.setAccessible(true);
        assertEquals(true, handleException.invoke(JavaCrashCatching.getInstance(), ex));
    }

    @Test
    public void javaCrashShowsToastAndAppendsOneEntry() throws Exception {
        crash(new IllegalStateException("boom"));

        ArrayList<String> entries = JavaCrashCatching.getInstance().getJavaCrashArray("g1");
        assertEquals(1, entries.size());
        // (?s) lets .* span the stack trace lines between the exception line and the closing
        // marker.
        assertTrue(entries.get(0).matches("(?s)@#\\$---\nTime:\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\n"
                + "java.lang.IllegalStateException: boom\n.*---@#\\$\n"));
        // The toast can show up after handleException returns, so the test polls up to 500 times
        // at 10 ms, about 5 seconds.
        for (int i = 0; ShadowToast.getTextOfLatestToast() == null && i < 500; i++) {
            Thread.sleep(10);
        }
        assertEquals("很抱歉,程序出现异常,即将退出.", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nullExceptionGoesToThePreviousHandler() {
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        Thread[] passedOn = new Thread[1];
        // Installed before init so that init keeps it as the handler it passes on to.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn[0] = thread);
        try {
            JavaCrashCatching.getInstance().init(RuntimeEnvironment.getApplication(), "g1");
            // A null throwable is expected to be handed to the previous handler with the same
            // thread.
            Thread.getDefaultUncaughtExceptionHandler().uncaughtException(Thread.currentThread(), null);
            assertSame(Thread.currentThread(), passedOn[0]);
        } finally {
            // Restores the default handler even when the assertion fails, so later tests are not
            // affected.
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    @Test
    public void javaCrashLogs() throws Exception {
        JavaCrashCatching catching = JavaCrashCatching.getInstance();
        // Before any crash has created the log, a write is expected to be dropped, so the read
        // gives "".
        catching.writerJavaCrashContent("g1", "lost", true);
        assertEquals("", catching.getJavaCrashFileContent("g1"));

        crash(new RuntimeException("first"));
        // A 3000-character message is expected to give an entry of 2808 characters, shorter than
        // the message alone, so long entries are cut.
        crash(new RuntimeException(new String(new char[3000])));
        ArrayList<String> entries = catching.getJavaCrashArray("g1");
        assertTrue(entries.get(0).contains("RuntimeException: first"));
        assertEquals(2808, entries.get(1).length());
        // The file is expected to hold the entries in order with nothing between them.
        assertEquals(entries.get(0) + entries.get(1), catching.getJavaCrashFileContent("g1"));
        catching.writerJavaCrashContent("g1", "tail", true);
        assertTrue(catching.getJavaCrashFileContent("g1").endsWith("---@#$\ntail"));
        // append false replaces the whole file.
        catching.writerJavaCrashContent("g1", "only", false);
        assertEquals("only", catching.getJavaCrashFileContent("g1"));

        catching.delJavaCrashFile("g1");
        // With storage removed, a crash is expected to write nothing, so the deleted log stays
        // empty.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        crash(new RuntimeException("unmounted"));
        assertEquals(0, catching.getJavaCrashArray("g1").size());
    }

    @Test
    public void nativeCrashKillsTheProcessAndItsEntryIsReadRewrittenAndDeleted() throws Exception {
        // Runs the child on the same class path and library path; -XX:+ErrorFileToStderr sends the
        // JVM's crash report to stderr, which goes with stdout into target/native-crash-child.log.
        Process child = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-cp", System.getProperty("java.class.path"),
                "-Djava.library.path=" + System.getProperty("java.library.path"),
                "-Drobolectric.usePreinstrumentedJars=false", "-XX:+ErrorFileToStderr",
                "org.junit.runner.JUnitCore", NativeCrashChild.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/native-crash-child.log")).start();
        // waitFor blocks until the child ends; a crashed JVM exits non-zero.
        assertNotEquals(0, child.waitFor());

        NativeCrashCatching catching = NativeCrashCatching.getInstance();
        ArrayList<String> entries = catching.getNativeCrashArray("g1");
        assertEquals(1, entries.size());
        // Signal 11 at address 0x0 is what a write through a null pointer raises, and DeviceId is
        // the one the child passed to init.
        assertTrue(entries.get(0), entries.get(0).matches(
                "(?s)@#\\$---\nTime:.*\nDeviceId:dev-1\nSignal:11 \\(SIGSEGV\\), code:\\d+, addr:0x0\n---@#\\$\n"));
        catching.writerNativeCrashContent("g1", "tail", true);
        assertEquals(entries.get(0) + "tail", catching.getNativeCrashFileContent("g1"));
        catching.writerNativeCrashContent("g1", "only", false);
        assertEquals("only", catching.getNativeCrashFileContent("g1"));
        catching.delNativeCrashFile("g1");
        // After the delete, a write with append false is also expected to be dropped, leaving no
        // entries to read.
        catching.writerNativeCrashContent("g1", "lost", false);
        assertEquals(0, catching.getNativeCrashArray("g1").size());
    }

    /** Run by the native crash test in a child JVM, which it ends; surefire skips it. */
    @RunWith(RobolectricTestRunner.class)
    public static class NativeCrashChild {
        @Test
        public void die() {
            // Uses the same SDCARD so the child's log lands where the parent reads it; die does
            // not return normally.
            ShadowEnvironment.setExternalStorageDirectory(SDCARD);
            NativeCrashCatching.getInstance().init("dev-1", "g1");
            NativeCrashCatching.getInstance().die();
        }
    }
}
