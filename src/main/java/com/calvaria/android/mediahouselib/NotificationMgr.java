/*
 * Posts the notification for a bound music service's now-playing item, so initService must run
 * before startNotificationBar; until then, or while nothing plays, calls only log a warning. Each
 * post goes through the system NotificationManager under the fixed NOTIFICATION_ID, so a repeated
 * call replaces the earlier notification. On API 26 and up the channel is created first, once. Any
 * exception while building or posting is logged and swallowed.
 */
package com.calvaria.android.mediahouselib;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.calvaria.android.mediahouselib.activity.NowPlayingActivity;
import com.calvaria.android.mediahouselib.viewmodel.ContentViewModel;

import org.apache.log4j.Logger;

/**
 * The status-bar notification shown while a music service plays. It names the track now playing
 * and opens the Now Playing screen. BaseMusicService removes it (by NOTIFICATION_ID) when playing
 * stops.
 */
public class NotificationMgr {
    
    public static final int        NOTIFICATION_ID = 1717;
    /**
     * Keep this id stable: createChannel only creates a channel when none with this id exists, so
     * a new id would leave the old channel registered.
     */
    private static final String    CHANNEL_ID      = "mediahouse_playback";
    
    private final Logger           _log            = Logger.getLogger(NotificationMgr.class.getSimpleName());
    private BaseMusicService       _service;
    
    public void initService(BaseMusicService service) {
        
        _service = service;
    }
    
    /**
     * Posts (or refreshes) the notification for the service's now-playing item.
     */
    public void startNotificationBar() {
        
        if (_service == null) {
            _log.warn("Notification manager was not initialized...");
            return;
        }
        ContentViewModel cvm = _service.getNowPlaying();
        if (cvm == null) {
            _log.warn("Nothing is playing, no notification...");
            return;
        }
        
        try {
            Context ctx = _service.getApplicationContext();
            NotificationManager mgr = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            if (mgr == null) {
                return;
            }
            // On API 26 and up a notification posted to a channel that does not exist is not
            // shown, so the channel is made before notify.
            createChannel(ctx, mgr);
            
            Intent intent = new Intent(ctx, NowPlayingActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            int flags = PendingIntent.FLAG_UPDATE_CURRENT;
            // FLAG_IMMUTABLE only exists from API 23.
            if (Build.VERSION.SDK_INT >= 23) {
                flags |= PendingIntent.FLAG_IMMUTABLE;
            }
            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across refreshes
            // instead of creating a new one each time.
            PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, flags);
            
            String title = (cvm.Title == null) ? "" : cvm.Title;
            // A blank subtitle such as "  " falls back to the now_playing string, so the second
            // line is never empty.
            String text = (cvm.Subtitle == null || cvm.Subtitle.trim().isEmpty()) ? ctx.getString(R.string.now_playing) : cvm.Subtitle;
            
            NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, CHANNEL_ID);
            builder.setSmallIcon(R.drawable.ic_play)
                .setContentTitle(title)
                .setContentText(text)
                .setTicker(title)
                .setContentIntent(pi)
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setPriority(NotificationCompat.PRIORITY_LOW)
                .setCategory(NotificationCompat.CATEGORY_TRANSPORT)
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC);
            
            mgr.notify(NOTIFICATION_ID, builder.build());
            _log.info("Notification posted for: " + title);
        }
        catch (Exception ex) {
            _log.error("Failed to post the notification: " + ex.getMessage(), ex);
        }
    }
    
    private void createChannel(Context ctx, NotificationManager mgr) {
        
        if (Build.VERSION.SDK_INT >= 26 && mgr.getNotificationChannel(CHANNEL_ID) == null) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID, ctx.getString(R.string.now_playing),
                NotificationManager.IMPORTANCE_LOW);
            mgr.createNotificationChannel(channel);
        }
    }
}
