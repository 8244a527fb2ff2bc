/*
 * Checks AudioCacheMap's file name choice and merge rule directly, with Robolectric providing Uri
 * and the storage folder.
 */
package com.mivorio.dev775341.app874019;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    @Test
    public void generatedNamesAvoidItemsAndFilesInTheFolder() throws IOException {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        // The query is not part of the last path segment, so the name is song.mp3.
        assertEquals("song.mp3", map.generateFileName("http://host/music/song.mp3?x=1"));
        map.setFileName("http://other/song.mp3", "song.mp3");
        // The folder has to exist before a file can be created in it.
        new File(map.getCacheDirectory()).mkdirs();
        new File(map.getCacheDirectory(), "song-1.mp3").createNewFile();
        // song.mp3 is taken by another URI's item and song-1.mp3 by a file, so the numbering
        // reaches 2.
        assertEquals("song-2.mp3", map.generateFileName("http://host/music/song.mp3"));
        assertEquals("audio", map.generateFileName("http://host"));
    }

    @Test
    public void mergeFromTakesAllOfTheOthersItemsAndTheirsWin() {
        final AudioCacheMap map = new AudioCacheMap(10, null);
        final AudioCacheMap other = new AudioCacheMap(10, null);
        map.setStatus("both", CacheItem.Status.READY);
        map.setStatus("mine", CacheItem.Status.READY);
        other.setStatus("both", CacheItem.Status.DOWNLOADED);
        other.setStatus("theirs", CacheItem.Status.ERROR);
        // other's DOWNLOADED replaces this map's READY for both, and keys that only one side holds
        // are all kept.
        map.mergeFrom(other);
        assertEquals(CacheItem.Status.DOWNLOADED, map.getStatus("both"));
        assertEquals(CacheItem.Status.READY, map.getStatus("mine"));
        assertEquals(CacheItem.Status.ERROR, map.getStatus("theirs"));
    }
}
