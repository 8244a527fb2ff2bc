/*
 * Waits on host.runUntil conditions over recorded broadcasts instead of sleeping, then prints
 * every recorded broadcast with its extras.
 */
package com.mivorio.dev775341.app874019;

import static com.mivorio.dev775341.app874019.ServiceHost.PACKAGE;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * What another part of an app does with AudioCacheService: start it, bind it, download the URI
 * given as -Duri, save the cache to the file given as -Dcache, and print each AudioCache broadcast
 * and, at the end, the item's status and path. ServiceHost plays Android's part. Not one of the
 * tests: the README's example command runs it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheExample {
    @Test
    public void run() {
        final String uri = System.getProperty("uri");
        // Without -Dcache the file is example-cache, among the app's private files.
        final String cacheFile = System.getProperty("cache", "example-cache");
        final ServiceHost host = new ServiceHost();
        final AudioCacheService service = host.startAndBind();

        service.requestDownload(uri);
        // Stops waiting at the first of three outcomes: the download finished, the URI was already
        // cached, or any ERROR broadcast arrived.
        host.runUntil(() -> host.find("DOWNLOADED", "FROM_URI", uri) != null
                || host.find("ALREADY_IN_CACHE", "FROM_URI", uri) != null || host.find("ERROR", null, null) != null);
        // The save goes through the service's own SAVE_CACHE action with an explicit component,
        // the way another part of an app would send it.
        host.app.startService(new Intent(PACKAGE + "AudioCache.action.SAVE_CACHE").setClass(host.app, AudioCacheService.class)
                .putExtra(PACKAGE + "extra.FILENAME", cacheFile));
        // Printing waits for SAVED, so the output reflects the file as written.
        host.runUntil(() -> host.find("SAVED", "FILENAME", cacheFile) != null);

        for (Intent broadcast : host.broadcasts) {
            final StringBuilder line = new StringBuilder(broadcast.getAction());
            final Bundle extras = broadcast.getExtras();
            // Each extra goes on its own indented line under the action.
            for (String key : extras.keySet()) {
                line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
            System.out.println(line);
        }
        System.out.println("item " + uri + ": status " + service.getItem(uri).getStatus()
                + ", path " + service.getFilePath(uri) + "\ncache saved to " + host.app.getFileStreamPath(cacheFile));
        host.shutdown();
    }
}
