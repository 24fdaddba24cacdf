package com.zalvovan.cache;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Extra log fields (e.g. "I_NMCharacterID") that every log carries next to RequiredLog's base
 * fields. Values are Strings. RequiredLog copies them once and then registers for changes; nothing
 * in this build writes to the cache, so registered listeners are only kept.
 */
public class LogExtensionCache {
    private final Map<String, Object> elements = new ConcurrentHashMap<>();
    private final List<CacheEventListener> listeners = new CopyOnWriteArrayList<>();

    public interface CacheEventListener {
        void notifyElementRemoved(Map<String, Object> map, String key);

        void notifyElementPut(Map<String, Object> map, String key);

        void notifyElementUpdated(Map<String, Object> map, String key);
    }

    private LogExtensionCache() {
    }

    private static class LogExtensionCacheHolder {
        static final LogExtensionCache instance = new LogExtensionCache();
    }

    public static LogExtensionCache getInstance() {
        return LogExtensionCacheHolder.instance;
    }

    /**
     * A snapshot of the keys, safe to iterate while the cache changes.
     */
    public Set<String> keySet() {
        return new HashSet<>(elements.keySet());
    }

    public String get(String key) {
        if (key == null) {
            return null;
        }
        Object value = elements.get(key);
        return value == null ? null : value.toString();
    }

    /**
     * A listener registered twice is told once.
     */
    public void registerListener(CacheEventListener listener) {
        if (listener != null && !listeners.contains(listener)) {
            listeners.add(listener);
        }
    }
}
