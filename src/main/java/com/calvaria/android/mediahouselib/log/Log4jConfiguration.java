package com.calvaria.android.mediahouselib.log;

import android.content.Context;
import android.os.Environment;

import com.calvaria.android.mediahouselib.Prefs;

import de.mindpipe.android.logging.log4j.LogConfigurator;
import java.util.logging.Logger;

import org.apache.log4j.Level;
import org.teleal.common.logging.LoggingUtil;

/**
 * Sets up log4j for logcat and, optionally, a rolling file on external storage. It also routes
 * java.util.logging through an Android handler for the teleal libraries.
 */
public class Log4jConfiguration {


    private static final boolean useLogCatAppender = true;

    private static final String filePattern =
            "%d - [%t] - [%p::%c{2}] - %m%n";

    private static final String logCatPattern = "[%t]: %m%n";

    private static boolean isLoggingInitialized = false;
    public static boolean isExternalStorageAvailable = false;
    public static boolean isExternalStorageWriteable = false;
    private static Level rootLevel = Level.ALL;
    private static int maxBackupSize = 5;
    /**
     * 1024 * 1024 = 1,048,576 bytes per log file before it rolls over to one of the 5 backups.
     */
    private static long maxFileSize = 1024 * 1024;

    public static void initLog(boolean useFileAppender, Context ctx) {

        if (!isLoggingInitialized) {
            final LogConfigurator lc = new LogConfigurator();

            if (useFileAppender) {
                // Refreshes the storage flags first. The file appender is switched on only when
                // external storage is mounted writable; otherwise output goes to logcat alone.
                checkExternalStorage();
                lc.setUseFileAppender(isExternalStorageWriteable);

                String extFile = Prefs.getLogFile(ctx);
                lc.setFileName(extFile);
                lc.setFilePattern(filePattern);
                lc.setMaxFileSize(maxFileSize);
                lc.setMaxBackupSize(maxBackupSize);
            } else {
                // LogConfigurator writes a file unless told not to
                lc.setUseFileAppender(false);
            }

            lc.setUseLogCatAppender(useLogCatAppender);
            lc.setRootLevel(rootLevel);
            lc.setLogCatPattern(logCatPattern);

            //Reduce Apache its logging
            lc.setLevel("org.apache", Level.ERROR);

            //Apply the android handler to the java.util.logging root logger
            LoggingUtil.resetRootHandler(
                    new FixedAndroidHandler());
            //Configure the support classes which uses java.util.logging
            Logger alice = Logger.getLogger("org.teleal.cling");
            alice.setLevel(java.util.logging.Level.INFO);
            lc.configure();
        }
    }

    /**
     * A method to check the external storage, to see if it is available
     * for reading and writing
     */
    public static void checkExternalStorage() {
        // Overwrites both public flags on every call, so read them only after calling this.
        String state = Environment.getExternalStorageState();
        if (Environment.MEDIA_MOUNTED.equals(state)) {
            // We can read and write the media
            isExternalStorageAvailable = isExternalStorageWriteable = true;
        } else if (Environment.MEDIA_MOUNTED_READ_ONLY.equals(state)) {
            // We can only read the media
            isExternalStorageAvailable = true;
            isExternalStorageWriteable = false;
        } else {
            // Something else is wrong. It is possible that there is no SD
            // card.
            // Do not allow access.
            isExternalStorageAvailable = isExternalStorageWriteable = false;
        }
    }

}
