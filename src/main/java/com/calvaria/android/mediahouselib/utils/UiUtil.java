package com.calvaria.android.mediahouselib.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.calvaria.android.mediahouselib.R;
import com.calvaria.android.mediahouselib.SharedApiActivity;

import org.apache.log4j.Logger;

/**
 * Toasts and the one shared "loading" dialog.
 */
public class UiUtil {

    private static final Logger _log = Logger.getLogger(UiUtil.class.getSimpleName());

    private static Handler _mainHandler;
    /**
     * The loading dialog on screen, or null. Only touched on the main thread.
     */
    private static ProgressDialog _loadingDialog;

    /**
     * Closes the loading dialog when nothing else did within SharedApiActivity.LOADING_MSG_MAX_TIME.
     */
    private static final Runnable _dismissLoading = new Runnable() {
        @Override
        public void run() {
            dismissLoadingNow();
        }
    };

    public static void showToast(Context ctx, int resId) {
        if (ctx == null) {
            return;
        }
        showToast(ctx, ctx.getString(resId));
    }

    /**
     * The string resource is a format; args fill it, e.g. a play list name into "%s is taken".
     */
    public static void showToast(Context ctx, int resId, Object... args) {
        if (ctx == null) {
            return;
        }
        showToast(ctx, ctx.getString(resId, args));
    }

    /**
     * Called off the UI thread, the toast is posted to the main looper.
     */
    public static void showToast(final Context ctx, final String msg) {
        if (ctx == null || msg == null) {
            return;
        }
        _log.info("Toast: " + msg);
        runOnMain(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(ctx, msg, Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * For callers off the UI thread: the toast is posted to the handler (a handler of the UI
     * thread). Without a handler it goes to the main looper.
     */
    public static void showToastFromBackground(Handler handler, final Context ctx, final String msg) {
        Handler h = (handler != null) ? handler : mainHandler();
        h.post(new Runnable() {
            @Override
            public void run() {
                showToast(ctx, msg);
            }
        });
    }

    public static void showToastFromBackground(Handler handler, final Context ctx, final int resId) {
        if (ctx == null) {
            return;
        }
        showToastFromBackground(handler, ctx, ctx.getString(resId));
    }

    /**
     * Shows an indeterminate, cancelable "loading" dialog over the activity of ctx; a dialog still
     * on screen is replaced. It closes on dismissLoading, or by itself after
     * SharedApiActivity.LOADING_MSG_MAX_TIME.
     */
    public static void showLoading(final Context ctx) {
        if (ctx == null) {
            return;
        }
        runOnMain(new Runnable() {
            @Override
            public void run() {
                dismissLoadingNow();
                if (ctx instanceof Activity && ((Activity) ctx).isFinishing()) {
                    return;
                }
                try {
                    _loadingDialog = ProgressDialog.show(ctx, "", ctx.getString(R.string.msg_loading), true, true);
                    mainHandler().postDelayed(_dismissLoading, SharedApiActivity.LOADING_MSG_MAX_TIME);
                } catch (Exception e) {
                    // e.g. a context without a window
                    _log.error("Failed to show the loading dialog: " + e.getMessage(), e);
                    _loadingDialog = null;
                }
            }
        });
    }

    public static void dismissLoading() {
        runOnMain(_dismissLoading);
    }

    private static void dismissLoadingNow() {
        mainHandler().removeCallbacks(_dismissLoading);
        ProgressDialog dlg = _loadingDialog;
        _loadingDialog = null;
        if (dlg != null && dlg.isShowing()) {
            try {
                dlg.dismiss();
            } catch (Exception e) {
                // the window of its activity is already gone
                _log.warn("Failed to dismiss the loading dialog: " + e.getMessage());
            }
        }
    }

    private static synchronized Handler mainHandler() {
        Looper main = Looper.getMainLooper();
        if (_mainHandler == null || _mainHandler.getLooper() != main) {
            _mainHandler = new Handler(main);
        }
        return _mainHandler;
    }

    private static void runOnMain(Runnable r) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            r.run();
        } else {
            mainHandler().post(r);
        }
    }
}
