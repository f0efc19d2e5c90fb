/*
 * Writes log messages to Logcat and, when external storage is mounted, also to a text file in a
 * fixed folder on that storage; it can also zip those files and offer them to a send chooser. The
 * shared instance is made by init and used by the static debug, error and logException calls,
 * which do nothing until init has run. Opening a file first rotates any file of the same name to
 * numbered copies, keeping at most two older ones. LoggingEditor is a SharedPreferences.Editor
 * whose scalar and string put calls write key and value through debug.
 */
package com.zaltefen.safe_speed_free;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Simple file logging.
 **/
public class Logger {


    /**
     * Each boolean, float, int, long or string put sends "key : value" to Logger.debug, so it
     * reaches the file only once init has run. putStringSet, remove, clear and apply do nothing,
     * and commit returns true. Each method returns this so calls can be chained.
     */
    public static class LoggingEditor implements SharedPreferences.Editor {


        @Override
        public void apply() {
        }

        @Override
        public SharedPreferences.Editor clear() {
            return this;
        }

        @Override
        public boolean commit() {
            return true;
        }

        @Override
        public SharedPreferences.Editor putBoolean(String key, boolean value) {
            Logger.debug(key + " : " + String.valueOf(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putFloat(String key, float value) {
            Logger.debug(key + " : " + String.valueOf(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putInt(String key, int value) {
            Logger.debug(key + " : " + String.valueOf(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putLong(String key, long value) {
            Logger.debug(key + " : " + String.valueOf(value));
            return this;
        }

        @Override
        public SharedPreferences.Editor putString(String key, String value) {
            Logger.debug(key + " : " + value);
            return this;
        }

        @Override
        public SharedPreferences.Editor putStringSet(String key,
                                                     Set<String> values) {
            return this;
        }

        @Override
        public SharedPreferences.Editor remove(String key) {
            return this;
        }

    }


    /**
     * Folder name under the external storage root. It is read each time a file is opened, so a
     * change affects only later open calls.
     */
    public static String LOG_DIR_NAME = "SafeSpeed";

    /**
     * File name stem: the log file is this plus .log, and the archive made in zipFiles starts with
     * this plus _logs.
     */
    private static String LOG_PREFIX = "debug";
    /**
     * Shared logger set by init. It stays null until then, which turns the static logging calls
     * into no-ops.
     */
    private static Logger instance = null;

    private String tag;
    /**
     * Threshold used by isLoggable. Both constructors pass 0 to open, which replaces this starting
     * value, so with them every debug (0) and error (2) line reaches the file.
     */
    private int level = 2;
    /**
     * Null when no file could be opened, and writeLine then skips the file. It is created with
     * auto-flush, so each println is flushed to disk.
     */
    private PrintWriter writer;
    private File logFile;
    /**
     * Day/month/two-digit year, 24-hour time and time zone, printed at the start of each file
     * line.
     */
    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yy HH:mm:ss z");

    /**
     * Recipient passed to the mail intent in sendLogs.
     */
    private String supportEmail = "support@mail.example";


    /**
     * Opens the log file with an empty tag, so Logcat lines from this instance carry an empty tag.
     */
    public Logger() {
        this.open("", LOG_PREFIX + ".log", 0);
    }

    /**
     * Uses the package name as the tag for Logcat and for each file line.
     */
    public Logger(Context context) {
        this.open(context.getPackageName(), LOG_PREFIX + ".log", 0);
    }


    /**
     * Any writer left by an earlier open is flushed and closed before a new one is made, so
     * reopening does not leave the old stream open. The tag is set before openLogFile so its
     * Logcat messages already carry it. If opening fails, logFile becomes null and writer stays
     * null.
     */
    public void open(String tag, String filename, int level) {
        if (this.writer != null) {
            this.writer.flush();
            this.writer.close();
            this.writer = null;
        }
        this.tag = tag;
        this.logFile = this.openLogFile(filename);
        this.level = level;
    }

    /**
     * Only the first call builds the instance; later calls, even with another context, keep it.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new Logger(context);
        }
    }

    public static Logger getInstance() {
        return instance;
    }


    /**
     * Returns the opened file and sets writer as a side effect. It returns null, leaving writer
     * null, when storage is not mounted or the FileWriter cannot be created.
     */
    private File openLogFile(String filename) {
        try {
            String status = Environment.getExternalStorageState();
            if (status.equals(Environment.MEDIA_MOUNTED)) {
                // Create the log dir on SDCARD
                File logPath = new File(Environment.getExternalStorageDirectory(), LOG_DIR_NAME);
                // mkdirs returns false both when creation fails and when the folder already
                // exists; either way the code goes on and tries the file.
                boolean success = logPath.mkdirs();
                if (!success) {
                    Log.w(this.tag, "Could not create log directory: " + logPath.getAbsolutePath());
                }
                File logFile = new File(logPath, filename);
                // Roll 'mythingy.log' to 'mythingy-1.log';
                if (logFile.exists()) {
                    this.rotateLogFile(logFile);
                }
                Log.i(this.tag, "Opening " + logFile.getAbsolutePath());
                // FileWriter without the append flag starts an empty file, which is why an
                // existing one is rotated out first.
                this.writer = new PrintWriter(new FileWriter(logFile), true);
                return logFile;
            } else {
                Log.w(this.tag, "Could not create log file because external storage state was " +
                        status);
            }
        } catch (IOException e) {
            Log.e(this.tag, "Failed while opening the log file.", e);
        }
        return null;
    }

    /**
     * Example for debug.log: base is debug and ext is .log. debug-2.log is deleted, debug-1.log
     * becomes debug-2.log, and debug.log becomes debug-1.log. A name with no dot gets an empty
     * ext. The results of delete and renameTo are not checked.
     */
    private void rotateLogFile(File logFile) {
        int idx = logFile.getName().lastIndexOf('.');
        if (idx < 0) {
            idx = logFile.getName().length();
        }
        String base = logFile.getName().substring(0, idx);
        String ext = logFile.getName().substring(idx);
        int num = 2;

        // Delete old file
        File toDelete = new File(logFile.getParentFile(), base + "-" + num + ext);
        if (toDelete.exists()) {
            toDelete.delete();
        }

        // Runs from the highest number down so each rename targets a name already freed; i = 2
        // finds nothing because of the delete above.
        for (int i = num; i >= 1; i--) {
            String oldname = base + "-" + i + ext;
            File oldlog = new File(logFile.getParentFile(), oldname);
            if (oldlog.exists()) {
                File newLog = new File(logFile.getParentFile(), base + "-" + (i + 1) + ext);
                oldlog.renameTo(newLog);
            }
        }

        File newName = new File(logFile.getParentFile(), base + "-" + 1 + ext);
        logFile.renameTo(newName);

    }

    /**
     * Set the log level filter.
     * This filter is only for the file logging, not the Logcat logging.
     */
    public void setLevel(int level) {
        this.level = level;
    }


    /**
     * True when l is at or above level. For example, with level 2 an error line (2) passes and a
     * debug line (0) does not.
     */
    public boolean isLoggable(int l) {
        return l >= this.level;
    }

    /**
     * Example: debug("Speed {0}", 5) logs "Speed 5".
     */
    public static void debug(String message, Object... args) {
        if (Logger.instance == null) {
            return;
        }
        Logger.instance.writeDebug(message, args);
    }

    /**
     * MessageFormat is applied only when arguments are given, so a message without args keeps
     * braces and quotes exactly as written. The file line always uses level 0.
     */
    private void writeDebug(String message, Object... args) {
        if (args.length > 0) {
            String msg = MessageFormat.format(message, args);
            Log.d(this.tag, msg);
        } else {
            Log.d(this.tag, message);
        }
        this.writeLine(0, message, args);
    }

    public static void error(String message, Object ...args) {
        if (Logger.instance == null) {
            return;
        }
        Logger.instance.writeError(message, args);
    }

    private void writeError(String message, Object... args) {
        if (args.length > 0) {
            String msg = MessageFormat.format(message, args);
            Log.e(this.tag, msg);
        } else {
            Log.e(this.tag, message);
        }
        this.writeLine(2, message, args);
    }

    public static void logException(Throwable t) {
        if (Logger.instance == null) {
            return;
        }
        Logger.instance.writeException(t);
    }

    /**
     * The stack trace text goes to writeLine with no args, so it is written as is rather than
     * parsed by MessageFormat, at file level 2.
     */
    private void writeException(Throwable t) {
        String message = Log.getStackTraceString(t);
        Log.e(this.tag, message, t);
        this.writeLine(2, message);
    }

    /**
     * Each file line is the formatted time, the level, the tag, the thread name and a dash, then
     * the message, formatted by the same args rule as writeDebug.
     */
    private void writeLine(int level, String string, Object ... args) {
        if (this.writer != null && this.isLoggable(level)) {
            Date now = new Date();
            this.writer.print(this.dateFormat.format(now));
            this.writer.print(" ");
            this.writer.print(level);
            this.writer.print(" ");
            this.writer.print(this.tag);
            this.writer.print(" ");
            this.writer.print(Thread.currentThread().getName());
            this.writer.print(" - ");
            if (args.length > 0) {
                String msg = MessageFormat.format(string, args);
                this.writer.println(msg);
            } else {
                this.writer.println(string);
            }
        }
    }


    /**
     * Needs a log file opened by this instance, since the folder comes from logFile. Every .log
     * file in that folder is zipped and offered to a send chooser, including the one still being
     * written. Because writer auto-flushes, the zipped current file holds every line printed
     * before the call.
     */
    protected void sendLogs(Context context) throws IOException {
        File logDir = this.logFile.getParentFile();
        File[] allLogFiles = logDir.listFiles(new FileFilter() {
            @Override
            public boolean accept(File pathName) {
                return pathName.getName().endsWith(".log");
            }
        });

        File zipFile = this.zipFiles(allLogFiles, context);

        String[] TO = { this.supportEmail };
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

        emailIntent.setType("application/zip");
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, TO);
        emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, this.tag + context.getResources().getString(R.string.str_log_file_attached));
        emailIntent.putExtra(android.content.Intent.EXTRA_TEXT, context.getResources().getString(R.string.str_user_request));
        Uri uri = Uri.fromFile(zipFile);
        emailIntent.putExtra(Intent.EXTRA_STREAM, uri);

        // This second setType replaces application/zip, so the intent goes out as text/plain.
        emailIntent.setType("text/plain");
        context.startActivity(
                Intent.createChooser(emailIntent, context.getResources().getString(R.string.str_send_logs_activity_title))

        );
    }


    /**
     * createTempFile gives a unique name in the app's external cache folder. Each entry is named
     * by the file's own name, so the archive has no folders. The finally block closes zipOut, and
     * with it fos, even when a copy fails.
     */
    private File zipFiles(File[] files, Context context) throws IOException {
        File zippedFile = File.createTempFile(LOG_PREFIX + "_logs", ".zip", context.getExternalCacheDir());
        FileOutputStream fos = new FileOutputStream(zippedFile);

        //writing the zip file
        ZipOutputStream zipOut = new ZipOutputStream(fos);

        try {
            for (File srcFile : files) {
                ZipEntry zipEntry = new ZipEntry(srcFile.getName());
                zipOut.putNextEntry(zipEntry);

                copyFile(zipOut, srcFile);

                zipOut.closeEntry();
            }
            zipOut.finish();
        } finally {
            //closing
            zipOut.close();
        }

        return zippedFile;
    }

    /**
     * Streams the file into outputStream in chunks of up to 8096 bytes until read returns -1. The
     * input is closed even on error, while outputStream stays open for the next zip entry.
     */
    private void copyFile(OutputStream outputStream, File file) throws IOException
    {
        InputStream fileInputStream = new FileInputStream(file);
        try {
            byte[] bytes = new byte[8096];
            int len = 0;
            while ((len = fileInputStream.read(bytes)) >= 0) {
                outputStream.write(bytes, 0, len);
            }
        } finally {
            fileInputStream.close();
        }
    }

}
