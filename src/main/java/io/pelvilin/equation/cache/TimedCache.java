package io.pelvilin.equation.cache;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries expire after a time to live.
 */
public class TimedCache<K, V> {

    private record Entry<V>(V value, long expires) {
    }

    private final Map<K, Entry<V>> map = new ConcurrentHashMap<>();
    private final long ttl;

    public TimedCache(Duration ttl) {
        // Kept in milliseconds, e.g. a ttl of 1.5 s becomes 1500.
        this.ttl = ttl.toMillis();
    }

    /** Null when the key is missing or expired. */
    public V get(K key) {
        Entry<V> entry = map.get(key);
        if (entry == null) {
            return null;
        }
        // An entry stays valid through its expiry millisecond; only a strictly earlier expiry
        // counts as expired.
        if (entry.expires() < System.currentTimeMillis()) {
            // Two-argument remove drops only this entry, so a value put for the same key after the
            // read survives.
            map.remove(key, entry);
            return null;
        }
        return entry.value();
    }

    public void put(K key, V value) {
        // Putting a key again restarts its time to live.
        map.put(key, new Entry<>(value, System.currentTimeMillis() + ttl));
    }
}
