/*
 * Fluent builder over a LinkedHashMap, so entries keep insertion order; build hands out that same
 * map with key and value types chosen by the caller.
 */
package shz.core;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * 链式构建Map
 */
public final class ToMap<K, V> {
    private final Map<K, V> map;

    private ToMap(int initialCapacity) {
        map = new LinkedHashMap<>(initialCapacity);
    }

    public static <K, V> ToMap<K, V> get(int initialCapacity) {
        return new ToMap<>(initialCapacity);
    }

    public ToMap<K, V> put(K key, V value) {
        map.put(key, value);
        return this;
    }

    /**
     * 返回构建的Map,键值类型由接收方决定
     */
    @SuppressWarnings("unchecked")
    public <K1 extends K, V1 extends V> Map<K1, V1> build() {
        // Unchecked cast: the caller's narrower types are never checked against the entries.
        return (Map<K1, V1>) map;
    }
}
