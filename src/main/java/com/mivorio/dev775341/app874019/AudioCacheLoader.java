/*
 * Loads a saved cache file into the map registry as an IntentService, so each request is read on
 * the worker thread, one at a time. The worker reuses the map already registered under the file's
 * name or builds a fresh one, reads the file into it and registers it. It then answers with a
 * single local broadcast whose action gives the outcome.
 */
package com.mivorio.dev775341.app874019;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app's private file FILENAME into the map registered under that name, off the main
 * thread, registering a new map when none is. Answers LOADED, FILE_NOT_FOUND or ERROR, each with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
        final File file = getFileStreamPath(filename);
        // Starts as LOADED and is renamed only on failure, so every request ends in exactly one
        // broadcast.
        final Intent result = new Intent("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.LOADED");
        if (!file.exists()) {
            result.setAction("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
        } else {
            // A map that is already registered is read into, and its own items win over the
            // file's.
            AudioCacheMap theCache = AudioCacheService.getCache(filename);
            if (theCache == null) {
                // A new map gets the default size and no delete listener, and it is registered
                // only if the read succeeds.
                theCache = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            }
            try {
                theCache.readFrom(file);
                AudioCacheService.registerCache(filename, theCache);
            } catch (IOException e) {
                result.setAction("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.ERROR");
            }
        }
        result.addCategory(Intent.CATEGORY_DEFAULT);
        result.putExtra("com.mivorio.dev775341.app874019.extra.FILENAME", filename);
        // Echoed unchanged, or false when absent, so the receiver can tell a plain load from one
        // it asked to merge and delete.
        result.putExtra("com.mivorio.dev775341.app874019.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(result);
    }
}
