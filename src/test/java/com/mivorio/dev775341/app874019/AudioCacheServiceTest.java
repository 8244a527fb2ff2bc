/*
 * Every test starts and binds a fresh AudioCacheService through ServiceHost, then drives it by
 * method calls or explicit intents. Progress is awaited with host.runUntil, using conditions over
 * the broadcasts the host records (found by action and one extra) and over the statuses it lists
 * per URI. The local server returns 50,000 bytes of 7 for any path except /missing, which gets
 * 404. Paths ending in .html get a text/html type. /slow paths pause after half until release is
 * counted down, which lets a test act while a download is in progress.
 */
package com.mivorio.dev775341.app874019;

import static com.mivorio.dev775341.app874019.ServiceHost.PACKAGE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The jobs of AudioCacheService, each through the service as an app starts and binds it, against
 * a small HTTP server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Filled with 7 in setUp and compared byte for byte with the downloaded files.
     */
    private static final byte[] SONG = new byte[50_000];

    private HttpServer server;
    /**
     * Counts every request except /missing ones; tests use it to show a file was served once, or
     * that a download never reached the server.
     */
    private final AtomicInteger songRequests = new AtomicInteger();
    /**
     * Holds /slow responses halfway; once counted down, it frees every waiting and later /slow
     * response.
     */
    private final CountDownLatch release = new CountDownLatch(1);
    private ServiceHost host;
    private AudioCacheService service;

    @Before
    public void setUp() throws IOException {
        Arrays.fill(SONG, (byte) 7);
        // Port 0 lets the system pick a free port, and url reads the real one back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String path = exchange.getRequestURI().getPath();
            final boolean page = path.endsWith(".html");
            if (path.startsWith("/missing")) {
                // -1 sends no body, and the return happens before songRequests is counted.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            songRequests.incrementAndGet();
            // The parameter on the HTML type checks that the downloader compares only the media
            // type.
            exchange.getResponseHeaders().set("Content-Type", page ? "text/html; charset=utf-8" : "audio/mpeg");
            // A fixed length of 50,000 tells the client the total before the body arrives.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG, 0, SONG.length / 2);
                // Flushing the first 25,000 bytes lets the download reach DOWNLOADING and show
                // progress before the pause.
                out.flush();
                if (path.startsWith("/slow")) {
                    // Waits at most 10 seconds, so a test that never releases still ends.
                    release.await(10, TimeUnit.SECONDS);
                }
                out.write(SONG, SONG.length / 2, SONG.length - SONG.length / 2);
            } catch (InterruptedException e) {
                // The handler may only throw IOException.
                throw new IOException(e);
            }
        });
        server.start();
        host = new ServiceHost();
        service = host.startAndBind();
    }

    @After
    public void tearDown() {
        // Released first, so any paused response finishes instead of holding up teardown.
        release.countDown();
        host.shutdown();
        server.stop(0);
    }

    private String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void downloadAndWait(String uri) {
        service.requestDownload(uri);
        host.runUntil(() -> host.find("DOWNLOADED", "FROM_URI", uri) != null);
    }

    private Intent downloadIntent(String uri) {
        // An explicit DOWNLOAD intent, as another app component would send it, so tests can add
        // extras such as AUTOPLAY.
        return new Intent(PACKAGE + "AudioCache.action.DOWNLOAD").setClass(host.app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FROM_URI", uri);
    }

    private void writeCacheFile(String filename, String key) throws IOException {
        // Writes a one-item cache file through AudioCacheMap, in the same format the service's
        // saver produces.
        final AudioCacheMap map = new AudioCacheMap(10, null);
        map.setStatus(key, CacheItem.Status.READY);
        map.writeTo(host.app.getFileStreamPath(filename));
    }

    @Test
    public void startRegistersReceiversMakesTheChannelAndBinds() {
        final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // Starting the service must have created the channel that the foreground notifications
        // use.
        assertNotNull(notifications.getNotificationChannel("audio_cache"));
        // A DOWNLOADING answer in FileDownloader's format, with an empty AUDIO_CACHE_FILENAME,
        // sent straight to the local broadcast manager. The test passes once the host finds a
        // DOWNLOADING broadcast for that URI.
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(new Intent(PACKAGE + "FileDownloader.broadcast.DOWNLOADING")
                .putExtra(PACKAGE + "extra.FROM_URI", "http://x/a.mp3").putExtra(PACKAGE + "extra.AUDIO_CACHE_FILENAME", ""));
        host.runUntil(() -> host.find("DOWNLOADING", "FROM_URI", "http://x/a.mp3") != null);
    }

    @Test
    public void downloadStoresTheFileReportsProgressAndAutoplays() throws IOException {
        final String uri = url("/slow/song.mp3");
        // FLAG_IMMUTABLE gives a PendingIntent that the service can send but not change; test.PLAY
        // is its action.
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        host.app.startService(downloadIntent(uri).putExtra(PACKAGE + "extra.AUTOPLAY", true)
                .putExtra(PACKAGE + "extra.AUTOPLAY_INTENT", play));
        final NotificationManager notifications = host.app.getSystemService(NotificationManager.class);
        // The slow path holds the download halfway, so the notification can be checked while it
        // shows the file name song.mp3.
        host.runUntil(() -> {
            final Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && "song.mp3".equals(shadowOf(shown).getContentText());
        });
        release.countDown();
        host.runUntil(() -> host.find("DOWNLOADED", "FROM_URI", uri) != null);

        // The statuses arrive in exactly this order, with no others.
        assertEquals(Arrays.asList("QUEUED", "DOWNLOADING", "DOWNLOADED"), host.statuses(uri));
        assertNotNull(host.find("DOWNLOADING", "FROM_URI", uri));
        assertArrayEquals(SONG, Files.readAllBytes(new File(service.getFilePath(uri)).toPath()));
        // The file name comes from the URI's last path segment and is placed in the cache
        // directory.
        assertEquals(new File(service.getCacheDirectory(), "song.mp3").getPath(), service.getFilePath(uri));
        assertTrue(service.isDownloaded(uri));
        // With AUTOPLAY, the given PendingIntent is sent once the file is in place.
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        // The service has called stopForeground once the download is over.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void downloadOfACachedFileAnswersAlreadyInCache() {
        final String uri = url("/song.mp3");
        downloadAndWait(uri);
        // Asking again returns true but answers ALREADY_IN_CACHE, leaves the item READY and makes
        // no second request.
        assertTrue(service.requestDownload(uri));
        host.runUntil(() -> host.find("ALREADY_IN_CACHE", "FROM_URI", uri) != null);
        assertEquals(CacheItem.Status.READY, service.getItem(uri).getStatus());
        assertEquals(1, songRequests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
        // With storage removed, the request returns false and the service is again out of the
        // foreground.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(service.requestDownload(url("/other.mp3")));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedTypeAndHttpErrorEndInErrorWithoutAFile() {
        final String page = url("/page.html");
        final String missing = url("/missing.mp3");
        service.requestDownload(page);
        service.requestDownload(missing);
        // Downloads run in order, so once the second one has failed, the first has finished too.
        host.runUntil(() -> host.statuses(missing).contains("ERROR"));

        // There is no DOWNLOADING, because the type is refused before the downloader announces a
        // transfer.
        assertEquals(Arrays.asList("QUEUED", "ERROR"), host.statuses(page));
        assertFalse(new File(service.getFilePath(page)).exists());
        assertFalse(new File(service.getFilePath(missing)).exists());
        final List<String> messages = new ArrayList<String>();
        for (Intent intent : host.broadcasts) {
            if (intent.getAction().endsWith("AudioCache.broadcast.ERROR")) {
                messages.add(intent.getStringExtra(PACKAGE + "extra.ERROR_MESSAGE"));
            }
        }
        assertEquals(2, messages.size());
        // Messages come in request order: the first names the refused type, the second the 404
        // status.
        assertTrue(messages.get(0), messages.get(0).contains("text/html"));
        assertTrue(messages.get(1), messages.get(1).contains("404"));
    }

    @Test
    public void cancelEndsARunningAndAWaitingDownloadWithoutFiles() {
        final String running = url("/slow/running.mp3");
        final String waiting = url("/waiting.mp3");
        service.requestDownload(running);
        service.requestDownload(waiting);
        // Waits until the running download is paused at half before cancelling.
        host.runUntil(() -> service.getItem(running).getStatus() == CacheItem.Status.DOWNLOADING);
        service.cancelDownload(running);
        service.cancelDownload(waiting);
        // Lets the cancel requests be handled before the server is released.
        host.runUntil(() -> true);
        // The running transfer now resumes, sees its cancel at the next chunk and deletes its
        // file; the waiting one is cancelled before it connects.
        release.countDown();
        host.runUntil(() -> host.statuses(running).contains("CANCELLED") && host.statuses(waiting).contains("CANCELLED"));

        assertFalse(new File(service.getFilePath(running)).exists());
        assertFalse(new File(service.getFilePath(waiting)).exists());
        // A single request shows that the waiting download never reached the server.
        assertEquals(1, songRequests.get());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void deleteRemovesTheFile() {
        final String uri = url("/song.mp3");
        downloadAndWait(uri);
        final File file = new File(service.getFilePath(uri));
        host.app.startService(new Intent(PACKAGE + "AudioCache.action.DELETE").setClass(host.app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FROM_URI", uri));
        // After DELETED the file is gone, and the item is back to READY and not downloaded.
        host.runUntil(() -> host.find("DELETED", "FROM_URI", uri) != null);

        assertFalse(file.exists());
        assertFalse(service.isDownloaded(uri));
        assertEquals(CacheItem.Status.READY, service.getItem(uri).getStatus());
    }

    @Test
    public void pastItsSizeTheCacheDropsTheEldestItemAndItsFile() {
        final String uri = url("/song.mp3");
        downloadAndWait(uri);
        final File file = new File(service.getFilePath(uri));
        // The URI's item is the eldest. With default size N, adding N keys makes N + 1 items, so
        // it is dropped and key0 becomes the eldest.
        for (int i = 0; i < AudioCacheService.getDefaultCacheSize(); i++) {
            service.setItemStatus("key" + i, CacheItem.Status.READY);
        }
        // The file is deleted on a background task, so the test waits for the service's DELETED
        // answer.
        host.runUntil(() -> host.find("DELETED", "FROM_URI", uri) != null);
        assertFalse(file.exists());
        assertFalse(service.isCached(uri));
        assertTrue(service.isCached("key0"));
    }

    @Test
    public void itemCallsSetValuesAndReportStatusChanges() {
        final List<String> heard = new ArrayList<String>();
        // Only the status setters reach the listener and broadcast, so a is heard only as
        // DOWNLOADING.
        service.setStatusListener((from, status) -> heard.add(from + " " + status));
        // setItemFlag sets downloaded, as isDownloaded and getItem show.
        service.setItemFlag("a", true);
        service.setItemProgress("a", 40);
        service.setItemStatus("a", CacheItem.Status.DOWNLOADING);
        service.setItemProgressStatus("b", 70, CacheItem.Status.ERROR);
        host.runUntil(() -> host.statuses("b").size() == 1);

        final CacheItem a = service.getItem("a");
        assertTrue(a.isDownloaded() && service.isDownloaded("a") && service.isCached("a"));
        assertEquals(40, a.getProgress());
        assertEquals(CacheItem.Status.DOWNLOADING, a.getStatus());
        assertEquals(70, service.getItem("b").getProgress());
        assertEquals(Arrays.asList("a DOWNLOADING", "b ERROR"), heard);
        assertEquals(Arrays.asList("DOWNLOADING"), host.statuses("a"));
        assertFalse(service.isCached("c"));
        // No file name was ever set, so the name and the path are both empty strings.
        assertEquals("", service.getFileName("a"));
        assertEquals("", service.getFilePath("a"));
    }

    @Test
    public void saveCacheWritesThePrivateFileOnlyIfChangedWhenAsked() throws IOException {
        service.setItemStatus("saved-key", CacheItem.Status.READY);
        final Intent save = new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FILENAME", "saved-cache");
        host.app.startService(save);
        host.runUntil(() -> host.find("SAVED", "FILENAME", "saved-cache") != null);
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(host.app.getFileStreamPath("saved-cache"));
        assertTrue(saved.isCached("saved-key"));

        // Cleared so that the first save's SAVED cannot hide a missing SAVED from the second.
        host.broadcasts.clear();
        // Nothing has changed since the last save, so with ONLY_IF_CHANGED no worker is started
        // and no SAVED comes.
        host.app.startService(save.putExtra(PACKAGE + "extra.ONLY_IF_CHANGED", true));
        host.runUntil(() -> true);
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertNull(host.find("SAVED", null, null));
    }

    @Test
    public void loadCacheBringsTheItemsBackAndAMissingFileGivesError() throws IOException {
        // No file of that name exists yet, so making it current is expected to end in an ERROR
        // broadcast.
        service.setCurrentFilename("loaded-cache");
        host.runUntil(() -> host.find("ERROR", null, null) != null);
        writeCacheFile("loaded-cache", "loaded-key");
        // Once the file is written, an explicit LOAD_CACHE brings its item into the service.
        host.app.startService(new Intent(PACKAGE + "AudioCache.action.LOAD_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FILENAME", "loaded-cache"));
        host.runUntil(() -> host.find("LOADED", "FILENAME", "loaded-cache") != null);
        assertTrue(service.isCached("loaded-key"));
    }

    @Test
    public void switchingFilesSavesTheOutgoingAndLoadsTheIncoming() throws IOException {
        writeCacheFile("incoming-cache", "b-key");
        service.setItemStatus("a-key", CacheItem.Status.READY);
        // The first current file adopts the items made before it.
        service.setCurrentFilename("outgoing-cache");
        assertTrue("items from before any file is current are kept", service.isCached("a-key"));

        // Switching saves the outgoing map to its file and replaces the items with the incoming
        // file's.
        service.setCurrentFilename("incoming-cache");
        host.runUntil(() -> host.find("LOADED", "FILENAME", "incoming-cache") != null
                && host.find("SAVED", "FILENAME", "outgoing-cache") != null);
        assertTrue(service.isCached("b-key"));
        assertFalse(service.isCached("a-key"));
        // Reading the saved file back shows that a-key went to outgoing-cache.
        final AudioCacheMap a = new AudioCacheMap(10, null);
        a.readFrom(host.app.getFileStreamPath("outgoing-cache"));
        assertTrue(a.isCached("a-key"));
    }

    @Test
    public void mergeAndDeleteKeepsCurrentItemsDeletesTheFileAndRunsOnce() throws IOException {
        final AudioCacheMap old = new AudioCacheMap(10, null);
        old.setStatus("shared", CacheItem.Status.READY);
        old.setStatus("old-key", CacheItem.Status.READY);
        old.writeTo(host.app.getFileStreamPath("old-cache"));
        // The service's newer DOWNLOADED must survive the file's READY, since readFrom keeps
        // existing keys.
        service.setItemStatus("shared", CacheItem.Status.DOWNLOADED);

        service.mergeAndDelete("old-cache");
        // Waits for both the load answer and the deletion of the file.
        host.runUntil(() -> host.find("LOADED", "FILENAME", "old-cache") != null
                && !host.app.getFileStreamPath("old-cache").exists());
        assertTrue(service.isCached("old-key"));
        assertEquals(CacheItem.Status.DOWNLOADED, service.getItem("shared").getStatus());

        // With the file gone, a second call starts no service.
        service.mergeAndDelete("old-cache");
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void downloadForAFileNoLongerCurrentIsRecordedThere() throws IOException {
        final String uri = url("/slow/other.mp3");
        final PendingIntent play = PendingIntent.getBroadcast(host.app, 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
        // The download is requested while earlier-cache is current, and the current file changes
        // mid-transfer.
        service.setCurrentFilename("earlier-cache");
        service.download(uri, false, true, play);
        host.runUntil(() -> service.getItem(uri).getStatus() == CacheItem.Status.DOWNLOADING);
        // The path is taken before the switch, to compare with what earlier-cache records.
        final String path = service.getFilePath(uri);
        service.setCurrentFilename("later-cache");
        release.countDown();
        host.runUntil(() -> host.find("DOWNLOADED", "FROM_URI", uri) != null);

        final AudioCacheMap a = new AudioCacheMap(10, null);
        a.readFrom(host.app.getFileStreamPath("earlier-cache"));
        // The finished download is written to the file that was current when it was requested, at
        // the same path, and not to the later map.
        assertTrue(a.isDownloaded(uri));
        assertEquals(path, a.getFilePath(uri));
        assertFalse(service.isCached(uri));
        assertEquals("test.PLAY", shadowOf(host.app).getBroadcastIntents().get(0).getAction());
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void destroySavesAChangedCache() throws IOException {
        service.setCurrentFilename("destroyed-cache");
        service.setItemStatus("kept", CacheItem.Status.READY);
        host.destroy(AudioCacheService.class);
        final File file = host.app.getFileStreamPath("destroyed-cache");
        // Waits first for the file and then for its content, since the file can exist before its
        // bytes are written.
        host.runUntil(file::exists);
        host.runUntil(() -> file.length() > 0);
        final AudioCacheMap saved = new AudioCacheMap(10, null);
        saved.readFrom(file);
        assertTrue(saved.isCached("kept"));
    }
}
