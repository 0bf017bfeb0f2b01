/*
 * Sliding-window limiter: a ring keeps the last permits admission times, and a call is refused
 * while the oldest of them still lies inside the period.
 */
package shz.api.server;

/**
 * 限流器,每个周期内最多放行给定次数的调用(滑动窗口)
 */
public class RateLimiter {
    private final long periodMillis;
    /**
     * 最近放行的调用时间,循环使用
     */
    private final long[] times;
    private int next;

    public RateLimiter(int permits, long periodMillis) {
        this.periodMillis = periodMillis;
        this.times = new long[permits];
    }

    /**
     * 本次调用超出限制时返回true,未超出则计入本次调用
     */
    public synchronized boolean isLimit() {
        final long now = System.currentTimeMillis();
        // times[next] is the oldest admission; with 2 permits over 1000 ms, a third call 300 ms
        // after the first sees 300 < 1000 and is refused. Slots start at 0, so the first permits
        // calls always pass.
        if (now - times[next] < periodMillis) return true;
        times[next] = now;
        next = (next + 1) % times.length;
        return false;
    }
}
