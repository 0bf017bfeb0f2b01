/*
 * Thin wrapper over StringRedisTemplate for an atomic set-if-absent with millisecond expiry.
 */
package shz.spring.redis;

import java.util.concurrent.TimeUnit;

import org.springframework.data.redis.core.StringRedisTemplate;

/**
 * Redis操作
 */
public class RedisService {
    private final StringRedisTemplate template;

    public RedisService(StringRedisTemplate template) {
        this.template = template;
    }

    /**
     * 键不存在时设置值及有效期(毫秒),设置成功返回true
     */
    public boolean setNxPx(String key, String value, long milliseconds) {
        // Boolean.TRUE.equals turns a null reply into false instead of throwing on unboxing.
        return Boolean.TRUE.equals(template.opsForValue().setIfAbsent(key, value, milliseconds, TimeUnit.MILLISECONDS));
    }
}
