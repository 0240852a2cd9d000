/*
 * Static logging facade that sends each message to logcat and, through a background HandlerThread,
 * appends it to a log file. prepare must run first: it starts a daemon thread, creates a per-day
 * file under the external cache's logs folder and installs the LogHandler. Until then, and after
 * close, file output is silently dropped while logcat output continues. Two thresholds filter by
 * LogLevel ordinal: writeLevel for the file and printLevel for logcat. Messages are queued as
 * Message objects, so every line write to the PrintWriter happens on the handler thread.
 */
package com.alnovio.cooperationyoda.container.util.log;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.Process;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

public class Logger {

    private static final String LOG_TAG = "Logger";

    /**
     * Null until prepare succeeds and again after close; every sender checks it before queueing.
     */
    private static LogHandler handler;

    /**
     * These codes tell handleMessage whether obj is a LogHolder line or a Throwable to dump.
     */
    private static final int MSG_WRITE_LOG = 0x111;
    private static final int MSG_WRITE_ERROR = 0x112;

    /**
     * File threshold defaults to DEBUG and logcat threshold to VERBOSE, so by default VERBOSE
     * reaches logcat but not the file.
     */
    private static LogLevel writeLevel = LogLevel.DEBUG;
    private static LogLevel printLevel = LogLevel.VERBOSE;

    private Logger() {

    }

    /**
     * Set by prepare to the logs folder under the external cache directory.
     */
    static String fileDir;

    public static String getFileDir() {
        return fileDir;
    }

    /**
     * Does nothing once a handler exists. If creating the file throws, handler stays null, and a
     * later call starts another thread and tries again.
     */
    public static void prepare(Context context) {
        if (handler != null) {
            return;
        }
        HandlerThread handlerThread = new HandlerThread("write_log_thread", Process.THREAD_PRIORITY_BACKGROUND);
        handlerThread.setDaemon(true);
        handlerThread.start();
        try {
            fileDir = context.getExternalCacheDir().getAbsolutePath() + "/logs";
            new File(fileDir).mkdirs();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd");
            // One file per calendar day. A PrintWriter opened on an existing file truncates it, so
            // a second prepare on the same day starts that file empty.
            final String logFileName = "yodasdk_" + simpleDateFormat.format(new Date()) + ".log";
            final String filePath = fileDir + "/" + logFileName;
            Log.d(LOG_TAG,"filePath-->" + filePath);
            final File targetFile = new File(filePath);
            if (!targetFile.exists()) {
                targetFile.createNewFile();
            }
            handler = new LogHandler(context, handlerThread.getLooper(), targetFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing before prepare. Otherwise it moves file output to a new file in cacheDir named
     * by the current minute in the yy_MM_dd_hh_mm pattern.
     */
    public static void init(File cacheDir) {
        if (handler == null) {
            return;
        }
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yy_MM_dd_hh_mm");
        final String logFileName = simpleDateFormat.format(new Date());
        try {
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            File logFile = new File(cacheDir, logFileName);
            logFile.createNewFile();
            handler.updateLogFile(logFile);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public static void setWriteLevel(LogLevel level) {
        writeLevel = level;
    }

    public static void setPrintLevel(LogLevel level) {
        printLevel = level;
    }

    /**
     * Drops the handler reference and restores both default levels; file writes are then dropped
     * until prepare runs again.
     */
    public static void close() {
        handler = null;
        writeLevel = LogLevel.DEBUG;
        printLevel = LogLevel.VERBOSE;
    }

    /**
     * Writes at INFO to the file only and skips logcat.
     */
    public static void writeLog(String TAG, String msg) {
        writeLog(LogLevel.INFO, TAG, msg);
    }

    public static void v(String TAG, String msg) {
        writeLog(LogLevel.VERBOSE, TAG, msg);
        printLog(LogLevel.VERBOSE, TAG, msg);
    }

    public static void d(String TAG, String msg) {
        writeLog(LogLevel.DEBUG, TAG, msg);
        printLog(LogLevel.DEBUG, TAG, msg);
    }

    public static void i(String TAG, String msg) {
        writeLog(LogLevel.INFO, TAG, msg);
        printLog(LogLevel.INFO, TAG, msg);
    }

    public static void w(String TAG, String msg) {
        writeLog(LogLevel.WARN, TAG, msg);
        printLog(LogLevel.WARN, TAG, msg);
    }

    public static void e(String TAG, String msg) {
        writeLog(LogLevel.ERROR, TAG, msg);
        printLog(LogLevel.ERROR, TAG, msg);
    }

    /**
     * A Throwable goes only to the file, with its full stack trace, and is not filtered by
     * writeLevel.
     */
    public static void e(Throwable throwable) {
        Message errorMsg = Message.obtain();
        errorMsg.what = MSG_WRITE_ERROR;
        errorMsg.obj = throwable;
        // Reads the static once into a local so a close on another thread between the null check
        // and the send cannot cause a NullPointerException.
        LogHandler logHandler = handler;
        if (logHandler != null) {
            logHandler.sendMessage(errorMsg);
        }
    }

    private static void printLog(LogLevel level, String TAG, String msg) {
        // With printLevel WARN (ordinal 3), DEBUG (1) is dropped while ERROR (4) is printed.
        if (level.ordinal() < printLevel.ordinal()) {
            return;
        }
        switch (level) {
            case VERBOSE:
                Log.v(TAG, msg);
                break;
            case DEBUG:
                Log.d(TAG, msg);
                break;
            case INFO:
                Log.i(TAG, msg);
                break;
            case WARN:
                Log.w(TAG, msg);
                break;
            case ERROR:
                Log.e(TAG, msg);
                break;
        }
    }

    /**
     * Builds a LogHolder only for levels at or above writeLevel, so filtered messages cost no
     * allocation.
     */
    private static void writeLog(LogLevel level, String TAG, String msg) {
        if (level.ordinal() < writeLevel.ordinal()) {
            return;
        }
        Message message = Message.obtain();
        message.what = MSG_WRITE_LOG;
        message.obj = new LogHolder(level, TAG, msg);
        LogHandler logHandler = handler;
        if (logHandler != null) {
            logHandler.sendMessage(message);
        }
    }

    private static class LogHolder {
        String TAG;
        String msg;
        LogLevel level;

        public LogHolder(LogLevel logLevel, String TAG, String msg) {
            this.level = logLevel;
            this.TAG = TAG;
            this.msg = msg;
        }
    }

    private static class LogHandler extends Handler {

        private PrintWriter pw;
        private Context appContext;

        /**
         * Keeps the application context rather than the caller's, so the long-lived handler does
         * not hold a shorter-lived context.
         */
        public LogHandler(Context context, Looper looper, File logFile) throws FileNotFoundException {
            super(looper);
            pw = new PrintWriter(logFile);
            this.appContext = context.getApplicationContext();
        }


        /**
         * The new writer is assigned before the old one is closed, and pw is read when each
         * message is handled. Messages still queued therefore go to the new file, and the posted
         * copy runs after them.
         */
        public void updateLogFile(File logFile) throws FileNotFoundException {
            PrintWriter oldPw = pw;
            pw = new PrintWriter(logFile);
            oldPw.close();
            this.post(new Runnable() {
                @Override
                public void run() {
                    BufferedReader buffer = null;
                    // Copies the lines of log_cache from the internal cache directory into the new
                    // file. If the cache file is missing it is created empty, and nothing is
                    // copied.
                    File cacheFile = new File(appContext.getCacheDir(), "log_cache");
                    try {
                        if (!cacheFile.exists()) {
                            cacheFile.createNewFile();
                        }
                        buffer = new BufferedReader(new FileReader(cacheFile));
                        String c;
                        while ((c = buffer.readLine()) != null) {
                            pw.println(c);
                        }
                        pw.flush();
                        buffer.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        @Override
        public void handleMessage(Message msg) {
            // A message with no payload is ignored for both codes.
            if (msg.obj == null) {
                return;
            }
            switch (msg.what) {
                case MSG_WRITE_LOG:
                    if (msg.obj instanceof LogHolder) {
                        LogHolder logHolder = (LogHolder) msg.obj;
                        // Each entry becomes one line of the form "[DEBUG]: SoLibUtil: copy so
                        // true", and it is flushed at once so it is on disk even if the process
                        // dies.
                        pw.write("[");
                        pw.write(logHolder.level.toString());
                        pw.write("]");
                        pw.write(": ");
                        pw.write(logHolder.TAG);
                        pw.write(": ");
                        pw.write(logHolder.msg);
                        pw.println();
                        pw.flush();
                    }
                    break;
                case MSG_WRITE_ERROR:
                    if (!(msg.obj instanceof Throwable)) {
                        return;
                    }
                    Throwable error = (Throwable) msg.obj;
                    error.printStackTrace(pw);
                    pw.flush();
                    break;
            }
        }
    }

    /**
     * Declaration order sets severity through ordinal(), and both thresholds compare ordinals, so
     * reordering these constants changes what gets filtered.
     */
    enum LogLevel {
        VERBOSE,
        DEBUG,
        INFO,
        WARN,
        ERROR,
    }


}
