package com.teldeto.lagusundaniningmeida;

import android.app.IntentService;
import android.app.Notification;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

// Base of the download cache's worker services: runs them in the foreground if asked, and
// answers each request with a local broadcast carrying the request's extras.
abstract class CacheIntentService extends IntentService {

    private final String name;
    private final boolean foreground;
    private final int notificationId;

    CacheIntentService(String name, boolean foreground) {
        super(name);
        this.name = name;
        this.foreground = foreground;
        this.notificationId = foreground ? IdGenerator.next() : 0;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (foreground) {
            // The quiet notification of the cache's foreground services, on AudioCacheService's channel.
            Notification notification = new NotificationCompat.Builder(this, "audio_cache")
                    .setSmallIcon(android.R.drawable.stat_notify_sync)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setShowWhen(false)
                    .build();
            startForeground(notificationId, notification);
        }
        return super.onStartCommand(intent, flags, startId);
    }

    // Broadcasts <package>.<name>.broadcast.<event> with all the request's extras.
    final void answer(String event, Intent request) {
        Intent broadcast = new Intent("com.teldeto.lagusundaniningmeida." + name + ".broadcast." + event);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
