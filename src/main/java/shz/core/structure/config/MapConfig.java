/*
 * Set of keys a user holds, such as permissions; the shared ALL instance holds every key, any
 * other holds just its map's keys.
 */
package shz.core.structure.config;

import java.util.Collections;
import java.util.Map;

/**
 * 用户拥有的键(如权限)
 */
public class MapConfig {
    /**
     * 拥有全部的键
     */
    public static final MapConfig ALL = new MapConfig(Collections.emptyMap());

    private final Map<String, ?> map;

    public MapConfig(Map<String, ?> map) {
        this.map = map;
    }

    /**
     * 未拥有该键,null键为所有配置拥有
     */
    public boolean nonHas(String key) {
        // Compared by identity with ALL, so another config wrapping an empty map holds no keys at
        // all.
        return key != null && this != ALL && !map.containsKey(key);
    }
}
