/*
 * Spring Boot application used by the tests: two in-memory users with fixed passwords and
 * permission sets, a JWT service whose per-user signing key is a random id made when the class
 * loads, an API table built in the gatherer's constructor, and an API filter that treats a user as
 * logged in only while their id is in LOGGED_IN. The beans hand the gatherer, a Redis wrapper and
 * the JWT service to the filter.
 */
package shz.auth.example;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.data.redis.core.StringRedisTemplate;

import shz.api.server.AbstractApiGather;
import shz.api.server.ApiDetail;
import shz.api.server.RateLimiter;
import shz.api.server.entity.SysApi;
import shz.auth.AbstractJwtService;
import shz.auth.filter.AbstractApiFilter;
import shz.core.Help;
import shz.core.encrypt.EncryptDetail;
import shz.core.encrypt.EncryptManager;
import shz.core.structure.config.MapConfig;
import shz.spring.redis.RedisService;

/**
 * 示例应用:调用方提供的JWT服务、api收集器及api过滤器,两个内存中的用户
 */
@SpringBootApplication
public class ExampleApplication {
    /**
     * 用户名 -> 用户
     */
    static final Map<String, User> USERS = new HashMap<>();
    /**
     * 启动后登录过的用户id
     */
    static final Set<Long> LOGGED_IN = ConcurrentHashMap.newKeySet();

    static {
        // user holds only the "hello" key; admin gets MapConfig.ALL and so passes every permission
        // check.
        USERS.put("user", new User(1L, "123456", new MapConfig(Collections.singletonMap("hello", true))));
        USERS.put("admin", new User(2L, "admin123", MapConfig.ALL));
    }

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @Bean
    JwtService jwtService() {
        return new JwtService();
    }

    @Bean
    ApiFilter apiFilter(StringRedisTemplate template, JwtService jwtService) {
        return new ApiFilter(new ApiGather(), new RedisService(template), jwtService);
    }

    static User user(Long userid, String username) {
        User user = USERS.get(username);
        // Returns the user only when both name and id match, so a known name paired with another
        // id, or a null id, gives null.
        return user == null || !user.userid.equals(userid) ? null : user;
    }

    static final class User {
        final Long userid;
        final String password;
        final MapConfig permission;
        /**
         * A fresh random secret per user each time the class loads, so each run signs with new
         * keys.
         */
        final EncryptDetail encryptDetail = new EncryptDetail(Help.nanoId());

        User(Long userid, String password, MapConfig permission) {
            this.userid = userid;
            this.password = password;
            this.permission = permission;
        }
    }

    public static class JwtService extends AbstractJwtService {
        private final EncryptManager encryptManager = new EncryptManager();

        @Override
        protected EncryptManager encryptManager() {
            return encryptManager;
        }

        @Override
        protected EncryptDetail encryptDetail(Long userid, String username) {
            User user = user(userid, username);
            // Null for an unknown name or a mismatched id.
            return user == null ? null : user.encryptDetail;
        }
    }

    static final class ApiGather extends AbstractApiGather<SysApi, ApiDetail> {
        /**
         * Keyed by the SysApi objects themselves, which define no equals or hashCode; apis() and
         * detail() hand back those same objects.
         */
        private final Map<SysApi, ApiDetail> details = new IdentityHashMap<>();

        ApiGather() {
            api("POST", "/login", false, null);
            api("GET", "/visit", false, null);
            api("GET", "/hello", true, "hello");
            api("GET", "/admin", true, "admin");
            ApiDetail echo = api("POST", "/echo", false, null);
            echo.setReusable(true);
            // The echo body can be read twice, and a repeat of it is blocked for 3000 ms.
            echo.setRepeatedLimit(3000);
            // At most 2 calls per 1000 ms.
            api("GET", "/ping", false, null).setRateLimiter(new RateLimiter(2, 1000));
            // Disabled; the test shows admin can still reach it.
            api("GET", "/off", false, null).setEnabled(false);
        }

        private ApiDetail api(String method, String path, boolean login, String permission) {
            SysApi api = new SysApi();
            api.setMethod(method);
            api.setPath(path);
            ApiDetail detail = new ApiDetail();
            // Every API starts recorded and enabled; login and permission come from the arguments.
            detail.setRecord(true);
            detail.setLogin(login);
            detail.setPermission(permission);
            detail.setEnabled(true);
            details.put(api, detail);
            return detail;
        }

        @Override
        protected List<SysApi> apis() {
            // Copies the keys into a new list, in the map's iteration order, which IdentityHashMap
            // does not fix.
            return new ArrayList<>(details.keySet());
        }

        @Override
        protected ApiDetail detail(SysApi api) {
            return details.get(api);
        }
    }

    static final class ApiFilter extends AbstractApiFilter<SysApi, ApiDetail> {
        ApiFilter(ApiGather apiGather, RedisService redisService, JwtService jwtService) {
            super(apiGather, redisService, jwtService);
        }

        @Override
        protected boolean isLogin(Long userid, String username) {
            // Ignores the username and checks only the id set.
            return LOGGED_IN.contains(userid);
        }

        @Override
        protected MapConfig getPermission(Long userid, String username) {
            // Expects a matching user: for an unknown pair user() returns null and this line
            // throws NullPointerException.
            return user(userid, username).permission;
        }
    }
}
