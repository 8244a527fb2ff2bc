/*
 * A mutable record that only package code can change; outside code reads copies.
 */
package com.mivorio.dev775341.app874019;

/**
 * One URI's entry in an AudioCacheMap: the name of its file in the cache directory, whether the
 * file was downloaded, the download's progress and the item's status.
 */
public class CacheItem {
    /**
     * The names travel in STATUS_CHANGE broadcasts and in cache files.
     */
    public enum Status {
        /**
         * Stored by name, so renaming or removing a constant makes readFrom fail with IOException
         * on files that use it.
         */
        READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR
    }

    /**
     * The defaults describe an item with no file yet: empty name, not downloaded, progress 0,
     * READY.
     */
    String fileName = "";
    boolean downloaded;
    int progress;
    Status status = Status.READY;

    public static CacheItem empty() {
        return new CacheItem();
    }

    final CacheItem copy() {
        final CacheItem item = new CacheItem();
        item.fileName = fileName;
        item.downloaded = downloaded;
        item.progress = progress;
        item.status = status;
        return item;
    }

    public boolean isDownloaded() {
        return downloaded;
    }

    public int getProgress() {
        return progress;
    }

    public Status getStatus() {
        return status;
    }
}
