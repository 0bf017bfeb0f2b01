/*
 * Builds, on the first lookup, a map from "METHOD path" keys to API details by calling the
 * subclass hooks apis() and detail(), then answers every later lookup from that map without taking
 * a lock.
 */
package shz.api.server;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import shz.api.server.entity.SysApi;

/**
 * api收集器,首次使用时收集全部api的详细数据
 *
 * @param <T> API
 * @param <D> API详细数据
 */
public abstract class AbstractApiGather<T extends SysApi, D extends ApiDetail> {
    private volatile Map<String, D> details;

    /**
     * 返回全部api
     */
    protected abstract List<T> apis();

    /**
     * 返回api的详细数据
     */
    protected abstract D detail(T api);

    /**
     * 返回请求方法及路径对应的api详细数据,未知api返回null
     */
    public D getApiDetail(String method, String path) {
        // Double-checked locking: the map is filled completely before it is assigned to the
        // volatile field, so readers never see a half-built map.
        Map<String, D> map = details;
        if (map == null) {
            synchronized (this) {
                if ((map = details) == null) {
                    map = new HashMap<>();
                    // When two APIs share a method and path, the detail of the one returned last
                    // wins.
                    for (T api : apis()) map.put(api.getMethod() + " " + api.getPath(), detail(api));
                    details = map;
                }
            }
        }
        return map.get(method + " " + path);
    }
}
