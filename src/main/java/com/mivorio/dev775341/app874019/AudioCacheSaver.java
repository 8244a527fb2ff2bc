/*
 * Saves a registered cache map to the app's private file as an IntentService, on its worker thread
 * and one request at a time. The map is looked up by file name when the request is handled, so the
 * file gets whatever the map holds at that moment.
 */
package com.mivorio.dev775341.app874019;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the map registered under FILENAME to the app's private file of that name, off the main
 * thread, and answers SAVED, ERROR when the write fails, or CANCELLED when no map is registered.
 */
public class AudioCacheSaver extends IntentService {
    private static final int NOTIFICATION_ID = 2;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /**
     * The notification of a worker that is started as a foreground service.
     */
    static Notification foregroundNotification(Context context) {
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.audio_manager_notification_channel))
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .build();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Called each time the service is created, before any request is handled, so saves run as
        // a foreground service.
        startForeground(NOTIFICATION_ID, foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
        final AudioCacheMap theCache = AudioCacheService.getCache(filename);
        final Intent result = new Intent("com.mivorio.dev775341.app874019.AudioCacheSaver.broadcast.SAVED");
        if (theCache == null) {
            // With no map there is nothing to write, and the file is left as it was.
            result.setAction("com.mivorio.dev775341.app874019.AudioCacheSaver.broadcast.CANCELLED");
        } else {
            try {
                // writeTo holds the map's lock, so changes from other threads wait until the file
                // is written.
                theCache.writeTo(getFileStreamPath(filename));
            } catch (IOException e) {
                result.setAction("com.mivorio.dev775341.app874019.AudioCacheSaver.broadcast.ERROR");
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev775341.app874019.extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
