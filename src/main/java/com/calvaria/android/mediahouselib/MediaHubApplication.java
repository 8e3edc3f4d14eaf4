package com.calvaria.android.mediahouselib;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.calvaria.android.mediahouselib.log.Log4jConfiguration;

import org.apache.log4j.Logger;

/**
 * The process-wide set-up of the library. The library is not the Application itself, so the main
 * activity calls onPseudoCreate where an Application would run onCreate: it sets up the
 * preferences, the logging and the image loader, once per process.
 */
public class MediaHubApplication {

    private static final Logger _log = Logger.getLogger(MediaHubApplication.class.getSimpleName());

    private static final int IMAGE_THREAD_POOL_SIZE = 3;
    private static final int IMAGE_DISK_CACHE_SIZE = 50 * 1024 * 1024;

    private static final MediaHubApplication _this = new MediaHubApplication();

    private boolean _isCreated = false;

    private MediaHubApplication() {
    }

    public static MediaHubApplication getSingleInstance() {
        return _this;
    }

    /**
     * Only the first call does the set-up; later calls return at once.
     */
    public synchronized void onPseudoCreate(Context ctx) {
        if (_isCreated) {
            return;
        }
        Context appCtx = (ctx.getApplicationContext() != null) ? ctx.getApplicationContext() : ctx;

        // Prefs first: the logging and the image loader read their settings from it
        Prefs.init(PreferenceManager.getDefaultSharedPreferences(appCtx));

        initLogging(appCtx);
        _log.info("onPseudoCreate...");

        initImageLoader(appCtx);
        _isCreated = true;
    }

    /**
     * The image loader of the process, set up on first use if onPseudoCreate has not run yet.
     * Returns null when it cannot be set up.
     */
    public static ImageLoader getImageLoaderInstance(Context ctx) {
        ImageLoader il = ImageLoader.getInstance();
        if (!il.isInited() && ctx != null) {
            Context appCtx = (ctx.getApplicationContext() != null) ? ctx.getApplicationContext() : ctx;
            initImageLoader(appCtx);
        }
        return il.isInited() ? il : null;
    }

    /**
     * Log4j to logcat, and to a file too when the "log to file" setting is on and the storage
     * permission is granted (the setting applies from the next start).
     */
    private static void initLogging(Context ctx) {
        boolean toFile = Prefs.canLogTofile()
                && ContextCompat.checkSelfPermission(ctx, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED;
        try {
            Log4jConfiguration.initLog(toFile, ctx);
        } catch (Exception e) {
            _log.error("Failed to set up logging: " + e.getMessage(), e);
            if (toFile) {
                // the log file cannot be written: logcat only
                try {
                    Log4jConfiguration.initLog(false, ctx);
                } catch (Exception ex) {
                    _log.error("Failed to set up logcat logging: " + ex.getMessage(), ex);
                }
            }
        }
    }

    /**
     * Images are kept in memory, and on disk when the album art cache setting is on.
     */
    private static synchronized void initImageLoader(Context ctx) {
        ImageLoader il = ImageLoader.getInstance();
        if (il.isInited()) {
            return;
        }
        try {
            DisplayImageOptions defaultOptions = new DisplayImageOptions.Builder()
                    .cacheInMemory(true)
                    .cacheOnDisk(Prefs.cacheAlbumArt())
                    .build();
            ImageLoaderConfiguration config = new ImageLoaderConfiguration.Builder(ctx)
                    .defaultDisplayImageOptions(defaultOptions)
                    .threadPoolSize(IMAGE_THREAD_POOL_SIZE)
                    .diskCacheSize(IMAGE_DISK_CACHE_SIZE)
                    .build();
            il.init(config);
            _log.info("Image loader is set up.");
        } catch (Exception e) {
            _log.error("Failed to set up the image loader: " + e.getMessage(), e);
        }
    }
}
