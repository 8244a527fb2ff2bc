/*
 * Writes a finished download into a cache file that may no longer be the current one. The
 * registered map is preferred so that memory and file agree. Otherwise the file is read into a
 * throwaway map, changed and written back.
 */
package com.mivorio.dev775341.app874019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download in the cache file it was started for, off the main thread: the map
 * registered under AUDIO_CACHE_FILENAME, or else that file read into a new map, gets KEY marked
 * downloaded at PATH's file name, and the file is written back. Answers SAVED, or ERROR when the
 * file can't be read or written, with the request's extras.
 */
public class AudioCacheUpdater extends IntentService {
    private static final int NOTIFICATION_ID = 3;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(NOTIFICATION_ID, AudioCacheSaver.foregroundNotification(this));
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action is ignored, and no broadcast is sent.
        if (!"com.mivorio.dev775341.app874019.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.AUDIO_CACHE_FILENAME");
        final String key = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.KEY");
        final String path = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.PATH");
        final File file = getFileStreamPath(filename);
        final Intent result = new Intent("com.mivorio.dev775341.app874019.AudioCacheUpdater.broadcast.SAVED");
        try {
            AudioCacheMap theCache = AudioCacheService.getCache(filename);
            if (theCache == null) {
                theCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                // A missing file starts an empty map, so the download is still recorded, in a new
                // file.
                if (file.exists()) {
                    theCache.readFrom(file);
                }
            }
            // Only the file name is kept, and the path is rebuilt from the cache directory:
            // /x/AudioCache/song.mp3 is stored as song.mp3.
            theCache.setFileName(key, new File(path).getName());
            theCache.setDownloaded(key, true);
            // setStatus notifies the map's listener if one is set; a map made here has none.
            theCache.setStatus(key, CacheItem.Status.DOWNLOADED);
            theCache.writeTo(file);
        } catch (IOException e) {
            result.setAction("com.mivorio.dev775341.app874019.AudioCacheUpdater.broadcast.ERROR");
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        // Copies every request extra, so receivers get KEY, PATH and AUDIO_CACHE_FILENAME back.
        result.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
