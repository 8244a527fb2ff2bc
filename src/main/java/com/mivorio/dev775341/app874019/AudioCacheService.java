/*
 * Keeps an in-memory map of audio items for one named cache file at a time, and coordinates the
 * services that download files, load and save cache files, and record downloads in other cache
 * files. Each of those services is started with an intent and answers through local broadcasts.
 * Commands arrive through onStartCommand or the public methods, which start the work and record
 * the state they expect back in savingFilename, loadingFilename, pendingDownloads and
 * activeDownloads. The four inner receivers registered in onCreate check incoming broadcasts
 * against that state, update the current map, and rebroadcast AudioCache events. Unsaved changes
 * are found by comparing the time of the last status change with the start time of the last
 * successful save.
 */
package com.mivorio.dev775341.app874019;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import unnamed.AudioCacheManager;
import unnamed.FileDeleteTask;
import unnamed.ServiceBinder;
import unnamed.StorageUtils;

public class AudioCacheService extends Service implements AudioCacheManager {
    /**
     * Registry of maps by cache filename, shared by all instances and filled through
     * registerCache. It stays null until the first registration, so getCache returns null until
     * then. Once created it is a ConcurrentHashMap.
     */
    private static Map<String, AudioCacheMap> caches;

    /**
     * Given to every map this service creates or adopts. It turns a map's delete result into a
     * DELETED broadcast on success, or an ERROR broadcast carrying the path on failure.
     */
    private AudioCacheMap.DeleteListener deleteCallback = new AudioCacheMap.DeleteListener() {
         @Override
         public final void onDeleteResult(String key, String path, boolean success) {
             if (success){
                 broadcastDeleted(key, path);
             } else {
                 broadcastErrorFor(key, getString(R.string.unable_to_delete_file, path));
             }
         }
     };
    /**
     * The map for currentFilename. switchCache and the merge-and-delete branch of the loader
     * receiver replace it, and onDestroy sets it to null, so every accessor below checks for null
     * before using it.
     */
    private AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
    /**
     * Empty until setCurrentFilename succeeds. While it is empty, SAVE_CACHE and LOAD_CACHE
     * commands that carry no FILENAME extra do nothing.
     */
    private String currentFilename = "";
    /**
     * A file to load once the running save ends. Each saver outcome starts loading it and then
     * clears it, and startLoading also clears it when it loads that same name.
     */
    private String pendingFilename = "";
    /**
     * hasUnsavedChanges compares these two. Example: a status change at 1000 and a save that
     * started at 900 and then reports SAVED leave lastSavedTime at 900, which is below 1000, so
     * the cache still counts as changed.
     */
    private long lastSavedTime;
    private long lastChangeTime;
    /**
     * When the running save started. Changes after it are not in the file that save writes.
     */
    private long saveStartTime;

    /**
     * All four receivers are null until onCreate and set back to null in onDestroy after they are
     * unregistered. The null checks in onCreate keep each receiver from being registered twice.
     */
    private AudioCacheSaverReceiver saverReceiver;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    /**
     * The file whose save is running, or empty if none. startSaving skips a second save of the
     * same name, and the saver receiver reacts only to broadcasts for this name.
     */
    private String savingFilename;
    /**
     * The file whose plain load is running, or empty if none. startLoading skips a repeat of this
     * name, and the loader receiver reports results only for it.
     */
    private String loadingFilename;
    /**
     * Every broadcast this service sends or receives goes through this manager, so events stay
     * inside the app process.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Counts the holders of the foreground notification. Each download call that gets past the
     * pending check adds one. Finishes, cancels, errors and endForegroundNotification each take
     * one back. The value is clamped at zero, and reaching zero stops the foreground state.
     */
    private int activeDownloads;
    /**
     * Keys of downloads that are queued or running. The set is set back to null whenever its last
     * key is removed, so every use first checks for null.
     */
    private Set<String> pendingDownloads;
    /**
     * External listener set through setStatusListener. It receives every status change after the
     * STATUS_CHANGE broadcast has been sent.
     */
    private AudioCacheManager.StatusListener listener;
    private NotificationManager notificationManager;
    /**
     * Built once and then reused. Each download start and each progress update changes its text
     * and progress before calling build, so the fields last set carry over to the next
     * notification.
     */
    private NotificationCompat.Builder notificationBuilder;

    public AudioCacheService() {
    }

    static int getDefaultCacheSize() {
        // Size handed to every AudioCacheMap this class creates.
        return 1024;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Every bind gets a fresh ServiceBinder built around this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public boolean onUnbind(Intent intent){
        // Returning true makes the system call onRebind, not onBind, when clients bind again after
        // all of them have unbound.
        return true;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist only from API 26. The id "audio_cache" must match the
        // builder in getNotificationBuilder.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // A low-importance channel with no badge, lights or vibration that is hidden on the
            // lock screen, so download progress stays quiet.
            final NotificationChannel channel =
                    new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // Replaces the map if it is missing or is the shared EMPTY instance. The status listener
        // is attached afterward so that status changes mark the cache as changed and get
        // broadcast.
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
        }
        cache.statusListener = statusListener;

        if (downloaderReceiver == null) {
            // The filter adds CATEGORY_DEFAULT, so it also matches downloader broadcasts that
            // carry that category. The five actions cover each stage of a download.
            final IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app874019.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev775341.app874019.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.mivorio.dev775341.app874019.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.mivorio.dev775341.app874019.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev775341.app874019.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if(downloaderReceiver != null){
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }

        if (saverReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app874019.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.mivorio.dev775341.app874019.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev775341.app874019.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null){
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Clears any stale saving name, so the first startSaving call is not skipped.
                savingFilename = "";
            }
        }

        if (loaderReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }

        // Receives the results of AudioCacheUpdater, which records downloads that belong to a
        // cache file other than the current one.
        if (updaterReceiver == null) {
            final IntentFilter filter = new IntentFilter("com.mivorio.dev775341.app874019.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.mivorio.dev775341.app874019.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev775341.app874019.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, final int flags, final int startId) {
        // Each path returns START_NOT_STICKY, so the system does not recreate the service to
        // redeliver a command after killing it. START has no work to do because starting the
        // service already runs onCreate.
        final String action = intent.getAction();
        if (action.equals("com.mivorio.dev775341.app874019.AudioCache.action.START")) {
            // start does nothing other than ensure the service is instantiated
        } else if (action.equals("com.mivorio.dev775341.app874019.AudioCache.action.SAVE_CACHE")) {
            // With no FILENAME extra, the current file is saved. If there is no current file
            // either, nothing is saved. Saving under another name writes the current map under
            // that name.
            String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
                if (filename == null || filename.length() <= 0) {
                    return Service.START_NOT_STICKY;
                }
            }
            // ONLY_IF_CHANGED set to true skips the save unless a status change has happened since
            // the start of the last successful save.
            final boolean onlyIfChanged = intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.ONLY_IF_CHANGED", false);
            if (!onlyIfChanged || hasUnsavedChanges()) {
                saveCache(filename);
            }
        } else if (action.equals("com.mivorio.dev775341.app874019.AudioCache.action.LOAD_CACHE")) {
            // Same filename fallback as SAVE_CACHE. startLoading then ignores the request if that
            // name is already loading.
            String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                filename = currentFilename;
                if (filename == null || filename.length() <= 0) {
                    return Service.START_NOT_STICKY;
                }
            }
            startLoading(filename);
        } else if (action.equals("com.mivorio.dev775341.app874019.AudioCache.action.SET_ITEM")) {
            // doesn't require any action currently
        } else if (action.equals("com.mivorio.dev775341.app874019.AudioCache.action.DOWNLOAD")) {
            // The extras are passed straight to download, and its boolean result is dropped
            // because a start command has no caller to return it to.
            final String fromUri = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FROM_URI");
            final boolean overwrite = intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.OVERWRITE", false);
            final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.AUTOPLAY", false);
            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev775341.app874019.extra.AUTOPLAY_INTENT");
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.mivorio.dev775341.app874019.AudioCache.action.DELETE")) {
            // The delete result reaches clients through the DELETED or ERROR broadcast that
            // removeCache triggers.
            final String fromUri = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FROM_URI");
            removeCache(fromUri);
        }

        return Service.START_NOT_STICKY;
    }

    private void showForegroundNotification(final Notification notification) {
        // One increment per call, matched later by exactly one decrement in a receiver or in
        // endForegroundNotification.
        activeDownloads += 1;
        // The same notification id is reused for progress updates in FileDownloaderReceiver, so
        // they replace this notification.
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * Takes back the count that showForegroundNotification added for a download that was not
     * queued.
     */
    private void endForegroundNotification() {
        // Example: with one active download the count drops from 1 to 0, so the foreground state
        // ends and stopForeground(true) removes the notification. A negative count is reset to 0
        // before the same stop.
        activeDownloads -= 1;
        if (activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }
    }

    private void saveCurrentIfChanged() {
        // Used when the last active download ends and in onDestroy, so the current file is written
        // only after something has changed.
        if (hasUnsavedChanges()) {
            startSaving(currentFilename, cache);
        }
    }

    private void saveCache(String filename) {
        // Saves the current map under the given name without checking for changes, because
        // startSaving registers this map under that name.
        startSaving(filename, cache);
    }

    private void startSaving(final String filename, final AudioCacheMap theCache) {
        // Does nothing without a name or a map. A running save of the same name also blocks a
        // second one, but a save under a different name may start while another is running.
        if (filename == null || filename.length() <= 0 || theCache == null) {
            return;
        }
        if (filename.equals(savingFilename)) {
            return;
        }

        // The map is registered under the filename before the saver starts, so it can be found
        // through getCache under that name.
        Intent saverIntent = new Intent(this, AudioCacheSaver.class);
        // register the cache as one to be saved
        registerCache(filename, theCache);

        saverIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILENAME", filename);
        savingFilename = filename;
        // Recorded at the start rather than at the end, so a status change during the save leaves
        // lastChangeTime above the lastSavedTime that SAVED will set.
        saveStartTime = System.currentTimeMillis();
        // On Android 8 and later ContextCompat starts the saver as a foreground service, and on
        // older versions it uses startService.
        ContextCompat.startForegroundService(this, saverIntent);
    }

    final void startLoading(String filename) {
        // An empty name or a name already loading is ignored. Otherwise the name is recorded as
        // loading before the loader starts.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (filename.equals(loadingFilename)) {
            return;
        }
        // start the loader
        final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
        loaderIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(loaderIntent);
        // A load of the name that was waiting for a save satisfies that wait, so the saver
        // receiver does not start the load a second time.
        if (filename.equals(pendingFilename)) {
            pendingFilename = "";
        }
    }

    public static void registerCache(String filename, AudioCacheMap theCache) {
        // Empty names are ignored. A null map removes the name, and any other map replaces the one
        // stored under that name.
        if (filename == null || filename.length() <= 0) {
            return;
        }
        if (caches == null) {
            caches = new ConcurrentHashMap<String, AudioCacheMap>();
        }
        if (caches == null) {
            return;
        }

        if (theCache != null) {
            caches.put(filename, theCache);
        } else {
            caches.remove(filename);
        }
    }

    public static AudioCacheMap getCache(String filename) {
        // Returns null for an empty or null name, before any registration, or when nothing is
        // stored under the name.
        return filename != null && filename.length() > 0 && caches != null ? caches.get(filename) : null;
    }

    public final void mergeAndDelete(String filename) {
        // Asks the loader to read another cache file so its items can be merged into the current
        // one and the file deleted. It skips empty names, names marked not found, and the current
        // file. The result arrives at AudioCacheLoaderReceiver with MERGE_AND_DELETE set.
        if (filename.length() > 0 && !isMarkedNotFound(this, filename) && !filename.equals(currentFilename)) {
            final Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILENAME", filename);
            loaderIntent.putExtra("com.mivorio.dev775341.app874019.extra.MERGE_AND_DELETE", true);
            startService(loaderIntent);
        }
    }

    private void commitCurrent() {
        // Registers the outgoing map under its own name and starts its save before
        // setCurrentFilename replaces it.
        registerCache(currentFilename, cache);
        saveCache(currentFilename);
    }

    private void switchCache(final String filename, boolean mergeCurrent) {
        // If the target file already has a registered map, that map is reused. Otherwise a new map
        // is created and filled by starting the loader.
        AudioCacheMap loadedCache = AudioCacheService.getCache(filename);
        if (loadedCache == null) {
            // load it! With mergeCurrent the outgoing items go into the new map so they are not lost.
            final AudioCacheMap outgoing = cache;
            // The outgoing map is kept in a local first, so with mergeCurrent its items can be
            // copied into the fresh map before the load result arrives.
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteCallback);
            if (mergeCurrent && outgoing != null) {
                cache.mergeFrom(outgoing);
            }
            cache.statusListener = statusListener;
            // register it so it knows it should be loaded
            registerCache(filename, cache);
            startLoading(filename);
        } else {
            // that one is already loaded
            loadedCache.deleteCallback = deleteCallback;
            loadedCache.statusListener = statusListener;
            // Merging is skipped when the registered map is the current one, so a map is never
            // merged into itself.
            if (mergeCurrent && cache != null && loadedCache != cache) {
                // more up to date than the current so take all its items
                loadedCache.mergeFrom(cache);
            }
            cache = loadedCache;
        }

        // Set last, so a download started after the switch is tagged with the new name in
        // AUDIO_CACHE_FILENAME.
        currentFilename = filename;
    }


    public final void setCurrentFilename(String filename) {
        // Cases: an empty name or the current name does nothing. With a current file, that file is
        // saved and the new one is opened without merging. With no current file, the new file is
        // opened and the items gathered so far are merged in. With no map, as after onDestroy, the
        // file is opened without merging.
        if (filename.length() <= 0) {
            // nothing to do
            return;
        }
        if (cache != null) {
            if (filename.equals(currentFilename)) {
                // no need to swap
                return;
            }

            if (currentFilename != null && currentFilename.length() > 0) {
                // switch out current cache - always try saving the current cache first
                commitCurrent();
                switchCache(filename, false);
            } else {
                switchCache(filename, true);
            }
        } else {
            switchCache(filename, false);
        }
    }

    private boolean hasUnsavedChanges() {
        // Strictly greater, so both times at their starting value of 0 count as no changes.
        return lastChangeTime > lastSavedTime;
    }

    private void addPending(final String key) {
        if (pendingDownloads == null) {
            // Created when needed, because the receivers set the set back to null once it empties.
            // ArraySet ignores a duplicate key.
            pendingDownloads = new ArraySet<String>();
        }
        pendingDownloads.add(key);
    }

    final boolean isPending(final String key) {
        return pendingDownloads != null && key != null && pendingDownloads.contains(key);
    }

    public final void setStatusListener(AudioCacheManager.StatusListener statusListener) {
        // Replaces any earlier listener. Passing null stops the forwarding in statusListener.
        listener = statusListener;
    }

    public final boolean requestDownload(final String fromUri) {
        // A plain request that reuses an existing cached file and neither autoplays nor carries an
        // autoplay intent.
        return download(fromUri, false, false, null);
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        if(notificationBuilder == null) {
            // The channel id "audio_cache" must match the channel created in onCreate. Ongoing and
            // alert-only-once keep progress updates from sounding again.
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    /**
     * Returns true if the key is already pending, is already cached with its file present, or was
     * queued. Returns false when there is no cache, the URI is null or empty, or external storage
     * is unavailable. The foreground notification is shown before any of these checks, and taken
     * back when nothing is queued.
     */
    public final boolean download(final String fromUri, final boolean overwrite, final boolean autoplay, PendingIntent autoplayIntent) {
        if (isPending(fromUri)) {
            // already pending - don't duplicate it
            return true;
        }

        // The text is cleared here, so a previous download's file name from a progress update does
        // not carry over.
        final Notification notification = getNotificationBuilder()
                .setContentText("")
                .build();
        showForegroundNotification(notification);

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // overwrite only decides whether this shortcut is taken. The downloader itself is
            // always told OVERWRITE false below.
            if (!overwrite && cache.isCached(fromUri)) {
                String path = cache.getFilePath(fromUri);
                // If the map lists the item but the file is gone, this shortcut is skipped and the
                // item is downloaded again below.
                if (new File(path).exists()) {
                    // READY, together with the ALREADY_IN_CACHE broadcast, tells clients the file
                    // can be used now. No download starts, so the notification count is taken
                    // back.
                    cache.setStatus(fromUri, CacheItem.Status.READY);
                    broadcastAlreadyInCache(fromUri, path);
                    endForegroundNotification();
                    return true;
                }
            }
            if (StorageUtils.isExternalStorageAvailable()) {
                // Marked QUEUED before the downloader starts. That status change also stamps
                // lastChangeTime through statusListener.
                cache.setStatus(fromUri, CacheItem.Status.QUEUED);
                File dir = new File(cache.getCacheDirectory());
                // Creates the cache directory if it is missing. A directory that already exists is
                // left as it is.
                dir.mkdirs();

                // The new name is stored before the intent is built, so getFilePath below returns
                // the path the downloader should write to.
                String path = cache.generateFileName(fromUri);
                cache.setFileName(fromUri, path);

                final Intent intent = new Intent(this, FileDownloader.class);

                intent.putExtra("com.mivorio.dev775341.app874019.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev775341.app874019.extra.TO_PATH", cache.getFilePath(fromUri));
                intent.putExtra("com.mivorio.dev775341.app874019.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.mivorio.dev775341.app874019.extra.AUTOPLAY", autoplay);
                // Tags the download with the cache file that was current when it started. When
                // results come back, FileDownloaderReceiver compares this tag with currentFilename
                // to decide between updating this map and handing the result to AudioCacheUpdater.
                intent.putExtra("com.mivorio.dev775341.app874019.extra.AUDIO_CACHE_FILENAME", currentFilename);
                intent.putExtra("com.mivorio.dev775341.app874019.extra.TIMESTAMP", System.currentTimeMillis());

                if(autoplayIntent != null){
                    intent.putExtra("com.mivorio.dev775341.app874019.extra.AUTOPLAY_INTENT", autoplayIntent);
                }

                intent.putExtra("com.mivorio.dev775341.app874019.extra.OVERWRITE", false);
                // Asks for audio and lists text/html as unacceptable, so a web page served in
                // place of the audio is handed to the downloader as a type to refuse.
                final ArrayList<String> badMimeTypes = new ArrayList<String>();
                badMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.mivorio.dev775341.app874019.extra.UNACCEPTABLE_MIME_TYPES", badMimeTypes);
                startService(intent);
                // Marked pending only after the downloader has been started. A repeat call for the
                // same URI then returns early at the isPending check.
                addPending(fromUri);
                return true;
            }
        }

        // Reached when there is no map, the URI is empty, or storage is unavailable. The
        // notification count added above is taken back.
        endForegroundNotification();
        return false;
    }

    public final void cancelDownload(final String fromUri) {

        if (cache != null && fromUri != null && fromUri.length() > 0) {
            // Only QUEUED or DOWNLOADING items are sent to the downloader's CANCEL action. Any
            // CANCELLED broadcast that follows is handled by FileDownloaderReceiver.
            CacheItem.Status status = cache.getStatus(fromUri);
            if (status == CacheItem.Status.QUEUED || status == CacheItem.Status.DOWNLOADING) {
                final Intent intent = new Intent("com.mivorio.dev775341.app874019.FileDownloader.action.CANCEL", null,
                        getApplicationContext(), FileDownloader.class);
                intent.putExtra("com.mivorio.dev775341.app874019.extra.FROM_URI", fromUri);
                intent.putExtra("com.mivorio.dev775341.app874019.extra.TIMESTAMP", System.currentTimeMillis());
                intent.putExtra("com.mivorio.dev775341.app874019.extra.AUDIO_CACHE_FILENAME", currentFilename);
                startService(intent);
            }
        }
    }

    public final boolean removeCache(final String fromUri) {
        // Returns true whenever the item is in the map, even if its path is empty or the delete
        // later fails. It returns false when there is no map, the URI is empty, storage is
        // unavailable, or the item is not cached.
        if (cache != null && fromUri != null && fromUri.length() > 0 && StorageUtils.isExternalStorageAvailable()) {
            if (cache.isCached(fromUri)) {
                final String path = cache.getFilePath(fromUri);
                if (path != null && path.length() > 0) {
                    File f = new File(path);
                    if (f.exists()) {
                        // The delete runs in FileDeleteTask. The callback reads the cache field
                        // when it runs, so it updates whichever map is current at that time.
                        final FileDeleteTask delFile = new FileDeleteTask(new FileDeleteTask.Callback() {
                            @Override
                            public void onFinished(final boolean success) {
                                if (success) {
                                    cache.setDownloaded(fromUri, false);
                                    cache.setStatus(fromUri, CacheItem.Status.READY);
                                    broadcastDeleted(fromUri, path);
                                } else {
                                    broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                        });
                        delFile.execute(path);
                    } else {
                        // With the file already gone, the item is only reset to not downloaded and
                        // READY, and no DELETED broadcast is sent.
                        cache.setDownloaded(fromUri, false);
                        cache.setStatus(fromUri, CacheItem.Status.READY);
                    }
                }
                return true;
            }
        }

        return false;
    }

    /**
     * This and the accessors below delegate to the current map. When the map is null they return
     * an empty string, CacheItem.empty() or false, and the setters do nothing.
     */
    public final String getCacheDirectory() {
        if (cache != null) {
            return cache.getCacheDirectory();
        }
        return "";
    }

    public final CacheItem getItem(String key) {
        if (cache != null) {
            return cache.getItem(key);
        }
        return CacheItem.empty();
    }

    public final boolean isDownloaded(String key) {
        if (cache != null) {
            return cache.isDownloaded(key);
        }
        return false;
    }

    public final boolean isCached(String key) {
        if (cache != null) {
            return cache.isCached(key);
        }
        return false;
    }

    public final void setItemFlag(String key, boolean isDownloaded) {
        if (cache != null) {
            cache.setDownloaded(key, isDownloaded);
        }
    }

    public final void setItemProgress(String key, int progress) {
        if (cache != null) {
            cache.setProgress(key, progress);
        }
    }

    public final void setItemStatus(String key, CacheItem.Status status) {
        if (cache != null) {
            cache.setStatus(key, status);
        }
    }

    public final void setItemProgressStatus(String key, int progress, CacheItem.Status status) {
        if (cache != null) {
            cache.setProgressAndStatus(key, progress, status);
        }
    }

    public final String getFilePath(String key) {
        if (cache != null) {
            return cache.getFilePath(key);
        }
        return "";
    }

    public final String getFileName(String key) {
        if (cache != null) {
            return cache.getFileName(key);
        }
        return "";
    }

    /**
     * Sent both after a plain load and after a merge and delete, with the name of the file that
     * was loaded.
     */
    final void broadcastLoaded(final String filename) {
        final Intent completedIntent = new Intent();
        completedIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.LOADED");
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completedIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(completedIntent);
    }

    final void broadcastCancelled(final String filename) {
        final Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        cancelledIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    /**
     * An ERROR with an empty FILE extra and no ERROR_MESSAGE, used when no key or message is
     * available.
     */
    final void broadcastError() {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILE", "");
        broadcastManager.sendBroadcast(errorIntent);
    }

    final void broadcastDownloaded(final String fromUri, final String toPath) {
        final Intent completedIntent = new Intent();
        completedIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.DOWNLOADED");
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completedIntent.putExtra("com.mivorio.dev775341.app874019.extra.FROM_URI", fromUri);
        completedIntent.putExtra("com.mivorio.dev775341.app874019.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(completedIntent);
    }

    /**
     * Sent by download when the file already exists, in place of starting a download.
     */
    private void broadcastAlreadyInCache(final String fromUri, final String toPath) {
        final Intent completedIntent = new Intent();
        completedIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.ALREADY_IN_CACHE");
        completedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        completedIntent.putExtra("com.mivorio.dev775341.app874019.extra.FROM_URI", fromUri);
        completedIntent.putExtra("com.mivorio.dev775341.app874019.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(completedIntent);
    }

    final void broadcastDeleted(final String fromUri, final String toPath) {
        final Intent deletedIntent = new Intent();
        deletedIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.DELETED");
        deletedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        deletedIntent.putExtra("com.mivorio.dev775341.app874019.extra.FROM_URI", fromUri);
        deletedIntent.putExtra("com.mivorio.dev775341.app874019.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(deletedIntent);
    }

    /**
     * Shares the ERROR action with broadcastError but names the key in FILE and adds
     * ERROR_MESSAGE.
     */
    final void broadcastErrorFor(final String fromUri, final String message) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.mivorio.dev775341.app874019.extra.ERROR_MESSAGE", message);
        errorIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILE", fromUri);
        broadcastManager.sendBroadcast(errorIntent);
    }

    @Override
    public void onDestroy() {
        // unregister any receivers
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save the current cache as one last step
        saveCurrentIfChanged();

        if (cache != null) {
            // Detaching the callbacks stops a map still held in the registry from calling back
            // into this destroyed service.
            cache.statusListener = null;
            cache.deleteCallback = null;
        }
        cache = null;

        super.onDestroy();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Handles downloader broadcasts. A result applies to the current map when its
     * AUDIO_CACHE_FILENAME matches currentFilename, or when the current map already shows the key
     * as downloaded.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String cacheFilename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.AUDIO_CACHE_FILENAME");
            boolean dlFileNameIsCurrent = (cacheFilename != null && cacheFilename.equals(currentFilename));

            if ("com.mivorio.dev775341.app874019.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(dlFileNameIsCurrent || cache.isDownloaded(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.TO_PATH");

                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADING);
                        // Adding the key here also tracks downloads that did not start through
                        // download. A key that is already present is ignored by the set.
                        addPending(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            if ("com.mivorio.dev775341.app874019.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(dlFileNameIsCurrent || cache.isDownloaded(fromUri)) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.TO_PATH");
                        // Downloaded is set before the DOWNLOADED status, so a listener reacting
                        // to the status already sees the flag set.
                        final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.AUTOPLAY", false);

                        cache.setDownloaded(fromUri, true);
                        cache.setStatus(fromUri, CacheItem.Status.DOWNLOADED);

                        if(autoplay) {
                            final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev775341.app874019.extra.AUTOPLAY_INTENT");

                            if(autoplayIntent != null) {
                                try {
                                    // Autoplay is skipped without error if the sender has
                                    // cancelled its PendingIntent.
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {}
                            }
                        }

                        // Read before the key is removed below, because removing it would make
                        // isPending false.
                        boolean wasPending = (dlFileNameIsCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }

                        broadcastDownloaded(fromUri, toPath);

                        // Example: with two downloads active, the first finish takes the count
                        // from 2 to 1. The second takes it to 0, which saves the current file if
                        // it changed and then ends the foreground state.
                        if (wasPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }

                    // This check depends only on the file tag, not on the map. A download tagged
                    // with another cache file is handed to AudioCacheUpdater to be recorded in
                    // that file.
                    if(!dlFileNameIsCurrent) {
                        final String toPath = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.TO_PATH");

                        // the download belongs to another cache file, so let the updater record it there
                        if (cacheFilename != null && !cacheFilename.isEmpty()) {
                            if (fromUri != null && !fromUri.isEmpty()) {
                                if (toPath != null && !toPath.isEmpty()) {

                                    Intent updaterIntent = new Intent("com.mivorio.dev775341.app874019.AudioCacheUpdater.action.SET_DOWNLOADED", null,
                                            getApplicationContext(), AudioCacheUpdater.class);
                                    if (intent != null) {
                                        // Copies every downloader extra, such as AUTOPLAY and
                                        // AUTOPLAY_INTENT, before overriding the file, key and
                                        // path.
                                        updaterIntent.putExtras(intent.getExtras());
                                    }
                                    updaterIntent.putExtra("com.mivorio.dev775341.app874019.extra.AUDIO_CACHE_FILENAME", cacheFilename);
                                    updaterIntent.putExtra("com.mivorio.dev775341.app874019.extra.KEY", fromUri);
                                    updaterIntent.putExtra("com.mivorio.dev775341.app874019.extra.PATH", toPath);
                                    ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev775341.app874019.FileDownloader.broadcast.PROGRESS".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(dlFileNameIsCurrent || cache.isDownloaded(fromUri)) {
                        final long progress = intent.getLongExtra("com.mivorio.dev775341.app874019.extra.PROGRESS_BYTES", 0);
                        final long total = intent.getLongExtra("com.mivorio.dev775341.app874019.extra.TOTAL_BYTES", 0);
                        final String path = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.TO_PATH");

                        String filename = "";
                        if (path != null) {
                            // Takes the text after the last '/', or after the last '\' if there is
                            // no '/'. Example: "/data/cache/a1.mp3" gives "a1.mp3", and a path
                            // with no separator is used whole.
                            int slashPos = path.lastIndexOf('/');
                            if (slashPos < 0) {
                                slashPos = path.lastIndexOf('\\');
                            }
                            if (slashPos >= 0) {
                                filename = path.substring(slashPos + 1);
                            } else {
                                filename = path;
                            }
                        }
                        final Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false).build();
                        // Uses the same id as startForeground, so each update replaces the
                        // foreground notification in place.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.mivorio.dev775341.app874019.FileDownloader.broadcast.CANCELLED".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(dlFileNameIsCurrent || cache.isDownloaded(fromUri)) {
                        // The count and the pending set are updated only for downloads of the
                        // current file or keys that are still pending.
                        cache.setStatus(fromUri, CacheItem.Status.CANCELLED);
                        if (dlFileNameIsCurrent || isPending(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev775341.app874019.FileDownloader.broadcast.ERROR".equals(action)) {
                final String fromUri = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if(dlFileNameIsCurrent || cache.isDownloaded(fromUri)) {
                        cache.setStatus(fromUri, CacheItem.Status.ERROR);
                        final String errorMessage = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.ERROR_MESSAGE");
                        // A non-empty downloader message is passed on with the key. Otherwise a
                        // bare ERROR is sent.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            broadcastErrorFor(fromUri, errorMessage);
                        } else {
                            broadcastError();
                        }
                        // Same bookkeeping as for DOWNLOADED: the pending check is read before
                        // removal, and the count falling to zero saves the current file and ends
                        // the foreground state.
                        boolean wasPending = (dlFileNameIsCurrent || isPending(fromUri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        if (wasPending) {
                            activeDownloads -= 1;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveCurrentIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    final void broadcastDownloading(final String fromUri, final String toPath) {
        final Intent dlIntent = new Intent();
        dlIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.DOWNLOADING");
        dlIntent.addCategory(Intent.CATEGORY_DEFAULT);
        dlIntent.putExtra("com.mivorio.dev775341.app874019.extra.FROM_URI", fromUri);
        dlIntent.putExtra("com.mivorio.dev775341.app874019.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(dlIntent);
    }

    /**
     * Handles loader results. A MERGE_AND_DELETE result is tied to mergeAndDelete; any other
     * result is tied to loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();

            if ("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    if (intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.MERGE_AND_DELETE", false)) {
                        boolean doDelete = false;
                        // The merge acts only on another file that has a registered map. Without
                        // one, nothing is marked changed and no LOADED is sent.
                        if (filename != null && filename.length() > 0 && !filename.equals(currentFilename)) {
                            AudioCacheMap theCache = AudioCacheService.getCache(filename);
                            if (theCache != null) {
                                // merge it in and delete it
                                if (theCache != null) {
                                    theCache.deleteCallback = deleteCallback;
                                    theCache.statusListener = statusListener;
                                    if (theCache != cache) {
                                        if (cache != null) {
                                            // The current items are merged into the loaded map,
                                            // which then becomes current. It is registered under
                                            // currentFilename so later saves of that name write
                                            // the combined items.
                                            theCache.mergeFrom(cache);
                                        }
                                    }
                                    cache = theCache;
                                    // re-register under the current filename
                                    registerCache(currentFilename, cache);
                                }
                                // The merged file is removed from the app's private files
                                // directory. The result of the delete is not checked.
                                File file = AudioCacheService.this.getFileStreamPath(filename);
                                final String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    final FileDeleteTask delFile = new FileDeleteTask(new FileDeleteTask.Callback() {
                                        @Override
                                        public void onFinished(final boolean success) {
                                        }
                                    });
                                    delFile.execute(path);
                                }
                                // Once marked, mergeAndDelete refuses this filename from then on,
                                // even if the delete above did not succeed.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0) {
                                    if (caches != null) {
                                        // Drops the old name from the registry so getCache no
                                        // longer returns the merged map under it.
                                        caches.remove(filename);
                                    }
                                }
                                doDelete = true;
                            }
                        }
                        if (doDelete) {
                            // Marks the merged data as unsaved so the next save-if-changed writes
                            // it under the current file.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // A load result for a file that is no longer current is ignored.
                        if (filename.equals(currentFilename)) {
                            // If the registry still holds the current map under this name, only
                            // the callbacks are attached again. If another map was registered
                            // under it, the current items are merged into that map and it becomes
                            // current.
                            switchCache(filename, true);

                            if (filename.equals(pendingFilename)) {
                                // now we can forget this
                                pendingFilename = "";
                            }
                            // Stamped so the freshly merged data counts as unsaved.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
                // A cancellation is reported only for the file being loaded. loadingFilename is
                // then cleared so that file can be loaded again.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
                if (intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.MERGE_AND_DELETE", false)) {
                    // A missing merge source is recorded, so mergeAndDelete never requests that
                    // file again.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev775341.app874019.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
                // Errors from a merge-and-delete load are ignored. Only the file being loaded gets
                // an ERROR broadcast.
                if (!intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.MERGE_AND_DELETE", false)) {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Each of the three saver outcomes clears savingFilename and then starts any load that was
     * waiting for the save.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev775341.app874019.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
                if (filename != null  && filename.equals(savingFilename)) {
                    // Only SAVED advances lastSavedTime, to when that save started. After CANCELLED
                    // or ERROR, the cache still counts as having unsaved changes.
                    lastSavedTime = saveStartTime;
                    // Clients receive SAVED only for the save this service started, because of the
                    // savingFilename check above.
                    broadcastSaved(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev775341.app874019.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
                if (filename != null  && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            } else if ("com.mivorio.dev775341.app874019.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String filename = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.FILENAME");
                if (filename != null  && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (pendingFilename != null && pendingFilename.length() > 0) {
                        startLoading(pendingFilename);
                        pendingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles the results of AudioCacheUpdater for downloads that were handed off because they
     * belonged to another cache file. Only SAVED is rebroadcast, as DOWNLOADED. CANCELLED and
     * ERROR only release the pending key and the notification count.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev775341.app874019.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.KEY");
                if (key != null && key.length() > 0) {
                    final String toPath = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.PATH");

                    final boolean autoplay = intent.getBooleanExtra("com.mivorio.dev775341.app874019.extra.AUTOPLAY", false);

                    if(autoplay) {
                        final PendingIntent autoplayIntent = intent.getParcelableExtra("com.mivorio.dev775341.app874019.extra.AUTOPLAY_INTENT");

                        if(autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {}
                        }
                    }

                    boolean wasPending = isPending(key);
                    if (wasPending) {
                        // isPending returned true, so pendingDownloads is known to be non-null
                        // here.
                        pendingDownloads.remove(key);
                        if(pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(key, toPath);

                    // The count is taken back only for a key this service was still tracking,
                    // which keeps it matched to showForegroundNotification.
                    if(wasPending) {
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev775341.app874019.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.KEY");
                if (key != null && key.length() > 0) {
                    // A key that is no longer pending was already counted off, so it is not
                    // counted off again.
                    if (isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.mivorio.dev775341.app874019.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                final String key = intent.getStringExtra("com.mivorio.dev775341.app874019.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPending(key)) {
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads -= 1;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    final void broadcastSaved(final String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * Every status change stamps lastChangeTime, which feeds hasUnsavedChanges. The STATUS_CHANGE
     * broadcast carries the enum name and the key, and is sent before the external listener is
     * called.
     */
    private AudioCacheManager.StatusListener statusListener = new AudioCacheManager.StatusListener() {
        @Override
        public final void onStatusChanged(final String from, final CacheItem.Status status) {
            lastChangeTime = System.currentTimeMillis();
            final Intent statusIntent = new Intent();
            statusIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.STATUS_CHANGE");
            statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
            statusIntent.putExtra("com.mivorio.dev775341.app874019.extra.STATUS", status.name());
            statusIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILE", from);
            broadcastManager.sendBroadcast(statusIntent);

            if(listener != null){
                listener.onStatusChanged(from, status);
            }
        }
    };

    private static void markNotFound(Context context, String filename) {
        if (filename != null && filename.length() > 0) {
            // Stores a flag in the private "AudioCacheService" preferences under "notfound_" plus
            // the filename. apply writes it to disk in the background.
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Returns false for an empty name or a name that was never marked, so mergeAndDelete proceeds
     * in those cases.
     */
    private static boolean isMarkedNotFound(final Context context, final String filename) {
        if (filename != null && filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
            if (prefs != null) {
                return prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return false;
    }

    final void broadcastError(final String message) {
        final Intent errorIntent = new Intent();
        errorIntent.setAction("com.mivorio.dev775341.app874019.AudioCache.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The given text goes into the FILE extra, and no ERROR_MESSAGE is set.
        errorIntent.putExtra("com.mivorio.dev775341.app874019.extra.FILE", message);

        broadcastManager.sendBroadcast(errorIntent);
    }

}
