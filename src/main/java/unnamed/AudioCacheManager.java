/*
 * Declares the listener through which cache status changes reach a client; from is the item's key.
 */
package unnamed;

import com.mivorio.dev775341.app874019.CacheItem;

/**
 * What an audio cache offers its clients. A bound client hears of status changes through
 * StatusListener.
 */
public interface AudioCacheManager {
    interface StatusListener {
        void onStatusChanged(String from, CacheItem.Status status);
    }
}
