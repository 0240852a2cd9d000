/*
 * Drives Logger end to end under Robolectric. Lines go to a dated file in the external cache's
 * logs folder, init moves logging to a new folder, a closed logger ignores calls, and CrashHandler
 * puts an uncaught exception's stack trace in the log. The tests poll the file for expected text,
 * so they do not depend on when a line is written.
 */
package com.alnovio.cooperationyoda.container.util.log;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.alnovio.cooperationyoda.internal.CrashHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // A fresh install: no log file, and the log writer not started yet.
        ReflectionHelpers.setStaticField(Logger.class, "handler", null);
        // prepare runs after the reset, so each test starts the writer again with the current
        // application.
        Logger.prepare(app);
    }

    /**
     * Polls every 10 ms for at most 200 tries, about two seconds, rereading the whole file each
     * time. A file that does not exist yet counts as empty text, and a failure shows the last text
     * read.
     */
    private static String awaitText(File file, String expected) throws Exception {
        String text = "";
        for (int i = 0; i < 200 && !text.contains(expected); i++) {
            Thread.sleep(10);
            text = file.exists() ? new String(Files.readAllBytes(file.toPath()), "UTF-8") : "";
        }
        assertTrue(file + " holds " + expected + ", not: " + text, text.contains(expected));
        return text;
    }

    @Test
    public void linesGoToTheDatedLogAndInitMovesToANewFile() throws Exception {
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        File log = new File(app.getExternalCacheDir(), "logs/yodasdk_" + date + ".log");

        Logger.i("LoggerTest", "hello");
        awaitText(log, "[INFO]: LoggerTest: hello");

        File dir = new File(app.getCacheDir(), "moved");
        Logger.init(dir);
        Logger.w("LoggerTest", "moved");
        File[] files = dir.listFiles();
        // Checked at once without polling, so the new file must exist as soon as init and the
        // warning call return.
        assertEquals(1, files.length);
        awaitText(files[0], "[WARN]: LoggerTest: moved");
    }

    @Test
    public void aClosedLoggerDropsLinesAndErrorsAndInitWithoutThrowing() {
        // After close, the three calls below must return normally; the test passes simply by not
        // throwing.
        Logger.close();

        Logger.i("LoggerTest", "after close");
        Logger.e(new IllegalStateException("after close"));
        Logger.init(new File(app.getCacheDir(), "closed"));
    }

    @Test
    public void anUncaughtExceptionLandsInTheLogWithItsStackTrace() throws Exception {
        Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
        try {
            // init puts CrashHandler in front of the test runner's handler. The finally block
            // restores that handler so later tests are not affected.
            CrashHandler.getInstance().init(app);
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("boom");
            });
            thread.start();
            // join makes sure the thread's exception has gone through the handler before the log
            // is read.
            thread.join();
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(before);
        }
        String date = new SimpleDateFormat("yyyy-MM-dd").format(new Date());
        String text = awaitText(new File(app.getExternalCacheDir(), "logs/yodasdk_" + date + ".log"),
                "java.lang.IllegalStateException: boom");
        // The throwing lambda is a method of LoggerTest, so a tab-indented frame naming this class
        // shows that the full stack trace was written, not just the message.
        assertTrue(text, text.contains("\tat " + LoggerTest.class.getName()));
    }
}
