/*
 * Hosts a single DownloadServiceImpl as this Android service's binder. onCreate builds it when
 * none exists and initializes it with a Handler created on the main thread and with this service.
 * onBind hands that same binder to every client, and onDestroy releases it and clears both
 * references.
 */
package com.calvaria.android.mediahouselib.downloader;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import org.apache.log4j.Logger;

/*
 * Android service hosting the download binder.
 */
public class DownloadAndroidService extends Service {
    
    @Override
    public IBinder onBind(Intent intent) {
        _log.info("onBind...");
        return _binder;
    }

    
    @Override
    public void onCreate() {
        _log.info("onCreate...");
        super.onCreate();
        if (_binder == null) {
            _binder = new DownloadServiceImpl();
        }
        _handler = new Handler();
        _binder.initialize(_handler, this);
    }
    
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        _log.info("Download service is getting destroyed, clean up...");
        if (_handler != null) {
            _handler = null;
        }
        // binder
        if (_binder != null) {
            // release runs before the reference is cleared, and setting it to null lets a later
            // onCreate build a fresh binder.
            _binder.release();
            _binder = null;
        }
    }
    
    
    private DownloadServiceImpl _binder;

    protected Handler _handler;
    
    private final Logger _log = Logger.getLogger(DownloadAndroidService.class.getSimpleName());
}
