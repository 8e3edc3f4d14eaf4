/*
 * Android Service that hosts a MovieDbServiceImpl binder. onCreate builds it once and initializes
 * it with the service as Context. onBind returns that same instance to every binding client.
 * onDestroy releases it, which cancels any running retrieval task and clears its queue.
 */
package com.calvaria.android.mediahouselib.moviedb;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import org.apache.log4j.Logger;

public class MovieDbAndroidService extends Service {

    private final Logger _log = Logger.getLogger(MovieDbAndroidService.class.getSimpleName());
    private MovieDbServiceImpl _binder;

    @Override
    public IBinder onBind(Intent intent) {
        _log.info("onBind...");
        return _binder;
    }

    protected Handler _handler;
    public void onCreate() {
        _log.info("onMovieDbServiceCreate...");
        super.onCreate();
        // The null guard keeps an existing binder and its queue if onCreate runs on an instance
        // that already has one.
        if (_binder == null) _binder = new MovieDbServiceImpl();
        _handler = new Handler();
        _binder.initialize(this);
    }

    public void onDestroy() {
        super.onDestroy();
        _log.info("Download service is getting destroyed, clean up...");
        if (_handler != null) _handler = null;
        // Releasing before the reference is dropped lets the running task be cancelled; after
        // this, onBind would return null.
        if (_binder != null) { _binder.release(); _binder = null;}
    }

}
