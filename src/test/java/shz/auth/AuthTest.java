/*
 * Integration tests that boot the example application on a random port against an in-memory Redis
 * mock and drive it over HTTP: filter and listener registration, visit details read from headers,
 * login, permissions and disabled APIs, token signing and expiry, error masking in the visit
 * filter, reusable bodies with repeat blocking, rate limiting, and IP number round trips. The mock
 * starts in a static initializer before the context, its host and port are fed in as properties,
 * and Resp2 pins the client to RESP2. All tests share one context and one Redis, so state held by
 * the running application carries from test to test.
 */
package shz.auth;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

import com.alibaba.fastjson2.JSON;
import com.alibaba.fastjson2.JSONObject;
import com.auth0.jwt.interfaces.DecodedJWT;
import com.github.fppt.jedismock.RedisServer;

import io.lettuce.core.ClientOptions;
import io.lettuce.core.protocol.ProtocolVersion;

import java.io.IOException;
import java.io.UncheckedIOException;

import javax.servlet.FilterChain;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.autoconfigure.data.redis.LettuceClientConfigurationBuilderCustomizer;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import shz.auth.example.ExampleApplication;
import shz.auth.filter.AbstractApiFilter;
import shz.auth.filter.VisitFilter;
import shz.auth.listener.VisitListener;
import shz.auth.util.TokenHelp;
import shz.auth.util.VisitHelp;
import shz.core.PRException;
import shz.core.msg.ClientFailure;
import shz.core.msg.ServerFailure;
import shz.core.msg.ServerFailureMsg;

/**
 * Resp2 is listed among the classes so its customizer bean joins the context; RANDOM_PORT starts a
 * real server that TestRestTemplate targets.
 */
@SpringBootTest(classes = {ExampleApplication.class, AuthTest.Resp2.class}, webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
class AuthTest {
    // Started during class initialization so the server already listens when the property source
    // reads its host and port; nothing in the class stops it.
    private static final RedisServer REDIS = startRedis();
    // A desktop Chrome user agent on Windows 10; the tests expect it to yield a browser starting
    // with "Chrome" and os "Windows 10".
    private static final String CHROME = "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ApplicationContext context;
    @Autowired
    private ExampleApplication.JwtService jwtService;

    private static RedisServer startRedis() {
        try {
            return RedisServer.newRedisServer().start();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * jedis-mock只支持RESP2
     */
    static class Resp2 {
        @Bean
        LettuceClientConfigurationBuilderCustomizer resp2() {
            // Applies to every Lettuce client the context builds, including the one behind the
            // StringRedisTemplate given to the API filter.
            return builder -> builder.clientOptions(ClientOptions.builder().protocolVersion(ProtocolVersion.RESP2).build());
        }
    }

    @DynamicPropertySource
    static void redis(DynamicPropertyRegistry registry) {
        // The suppliers are read when the context starts, which is after REDIS has started.
        registry.add("spring.redis.host", REDIS::getHost);
        registry.add("spring.redis.port", REDIS::getBindPort);
    }

    private String call(HttpMethod method, String path, String body, String... headers) {
        HttpHeaders httpHeaders = new HttpHeaders();
        // Headers come as name, value pairs; an odd count would throw at headers[i + 1].
        for (int i = 0; i < headers.length; i += 2) httpHeaders.add(headers[i], headers[i + 1]);
        // Only requests with a body get a content type, and it is always text/plain.
        if (body != null) httpHeaders.setContentType(MediaType.TEXT_PLAIN);
        // Returns just the body, so callers check failures through its JSON code field; a failure
        // can arrive with HTTP status 200.
        return rest.exchange(path, method, new HttpEntity<>(body, httpHeaders), String.class).getBody();
    }

    private String get(String path, String... headers) {
        return call(HttpMethod.GET, path, null, headers);
    }

    private String login(String username, String password) {
        // Credentials go as query parameters with no body; the answer is the token on success or a
        // failure JSON.
        return call(HttpMethod.POST, "/login?username=" + username + "&password=" + password, null);
    }

    private static int code(String json) {
        // Reads the code field of a failure body; getIntValue gives 0 when the field is missing.
        return JSON.parseObject(json).getIntValue("code");
    }

    @Test
    void startRegistersListenerAndFiltersOnlyWithAnApiFilter() {
        // The example defines an API filter, so exactly one listener and both filter registrations
        // are present.
        assertThat(context.getBeansOfType(VisitListener.class)).hasSize(1);
        assertThat(context.getBean("visitFilterRegistrationBean", FilterRegistrationBean.class).getFilter()).isInstanceOf(VisitFilter.class);
        assertThat(context.getBean("apiFilterRegistrationBean", FilterRegistrationBean.class).getFilter()).isInstanceOf(AbstractApiFilter.class);
        // A bare context with only AuthAutoConfiguration and no API filter bean must define
        // neither the listener, the visit filter nor any filter registration.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(AuthAutoConfiguration.class))
                .run(ctx -> assertThat(ctx).doesNotHaveBean(VisitListener.class).doesNotHaveBean(VisitFilter.class)
                        .doesNotHaveBean(FilterRegistrationBean.class));
    }

    @Test
    void visitRecordsTheClient() {
        // The first X-Forwarded-For entry becomes the client IP, and an Accept of application/json
        // alone is enough to count as ajax.
        JSONObject visit = JSON.parseObject(get("/visit", "X-Forwarded-For", "1.2.3.4, 5.6.7.8", "User-Agent", CHROME, "Accept", "application/json"));
        assertThat(visit.getString("ip")).isEqualTo("1.2.3.4");
        assertThat(visit.getString("browser")).startsWith("Chrome");
        assertThat(visit.getString("os")).isEqualTo("Windows 10");
        assertThat(visit.getBoolean("ajax")).isTrue();
    }

    @Test
    void loginAndPermissions() {
        // A wrong password gets a 401 failure body instead of a token.
        assertThat(code(login("user", "wrong"))).isEqualTo(401);
        String token = login("user", "123456");
        String admin = login("admin", "admin123");
        // user holds the "hello" key, so /hello answers with a greeting naming the user.
        assertThat(get("/hello", "Authorization", token)).isEqualTo("你好,user");
        // Without a token the HTTP status is still 200; the failure shows only in the body's code.
        ResponseEntity<String> anonymous = rest.getForEntity("/hello", String.class);
        assertThat(anonymous.getStatusCodeValue()).isEqualTo(200);
        assertThat(code(anonymous.getBody())).isEqualTo(401);
        // The same token sent with a different User-Agent is rejected as not logged in, so a token
        // only works for the client that logged in.
        assertThat(code(get("/hello", "Authorization", token, "User-Agent", CHROME))).isEqualTo(401);
        // user lacks the "admin" key, so the answer is 403.
        assertThat(code(get("/admin", "Authorization", token))).isEqualTo(403);
        // /off is disabled: user gets 405, yet admin, who holds every key, still reaches it.
        assertThat(code(get("/off", "Authorization", token))).isEqualTo(405);
        assertThat(get("/off", "Authorization", admin)).isEqualTo("off");
    }

    @Test
    void tokenRules() {
        JSONObject visit = JSON.parseObject(get("/visit"));
        // Built from what the server reports for this client, so it matches the client data bound
        // at login and verify accepts it.
        String signData = TokenHelp.signData(visit.getString("ip"), visit.getString("browser"), visit.getString("browserVersion"), visit.getString("os"));
        String token = login("user", "123456");
        DecodedJWT decoded = AbstractJwtService.decode(token);
        assertThat(AbstractJwtService.getUserid(decoded)).isEqualTo(1L);
        assertThat(AbstractJwtService.getUsername(decoded)).isEqualTo("user");
        // verify needs the matching user id, name and client data; changing any one of them fails.
        assertThat(jwtService.verify(decoded, 1L, "user", signData)).isTrue();
        assertThat(jwtService.verify(decoded, 1L, "user", signData + "x")).isFalse();
        assertThat(jwtService.verify(decoded, 9L, "nobody", signData)).isFalse();
        String other = login("admin", "admin123");
        // Splices the admin token's signature onto the user token's header and payload, so the
        // signature no longer matches.
        String changed = token.substring(0, token.lastIndexOf('.')) + other.substring(other.lastIndexOf('.'));
        assertThat(jwtService.verify(AbstractJwtService.decode(changed), 1L, "user", signData)).isFalse();
        // A subclass with a negative lifetime issues a token that has already expired.
        String expired = new ExampleApplication.JwtService() {
            @Override
            public int expireSecond(Long userid, String username) {
                return -1;
            }
        }.create(1L, "user", signData);
        assertThat(jwtService.verify(AbstractJwtService.decode(expired), 1L, "user", signData)).isFalse();
        // A 60-second delay puts the not-before time in the future, so /hello answers with the 425
        // UNENFORCED_TOKEN code.
        String delayed = new ExampleApplication.JwtService() {
            @Override
            public int delaySecond(Long userid, String username) {
                return 60;
            }
        }.create(1L, "user", signData);
        assertThat(AbstractJwtService.decode(delayed).getNotBefore()).isNotNull();
        assertThat(code(get("/hello", "Authorization", delayed))).isEqualTo(AuthError.UNENFORCED_TOKEN.code());
        // The token is also accepted from an Authorization query parameter and from an
        // Authorization cookie.
        assertThat(JSON.parseObject(get("/visit?Authorization=" + token)).getLong("userid")).isEqualTo(1L);
        assertThat(JSON.parseObject(get("/visit", "Cookie", "Authorization=" + token)).getLong("userid")).isEqualTo(1L);
    }

    // Runs a VisitFilter directly on empty mock objects, outside Spring, and parses what it wrote
    // to the response as JSON.
    private static JSONObject filter(FilterChain chain) throws Exception {
        MockHttpServletResponse response = new MockHttpServletResponse();
        new VisitFilter().doFilter(new MockHttpServletRequest(), response, chain);
        return JSON.parseObject(response.getContentAsString());
    }

    @Test
    void visitFilterHidesInternalErrorsAndAnswersClientFailures() throws Exception {
        // An unexpected exception becomes code 500 with the generic message; its own text "secret"
        // never reaches the client.
        JSONObject thrown = filter((req, res) -> {
            throw new IllegalStateException("secret");
        });
        assertThat(thrown.getIntValue("code")).isEqualTo(500);
        assertThat(thrown.getString("msg")).isEqualTo(ServerFailure.INTERNAL_ERROR.msg());
        // A server failure message built by requireNonNull is likewise replaced by the generic
        // text.
        JSONObject missing = filter((req, res) -> ServerFailureMsg.requireNonNull(null, "缺少%s", "secret"));
        assertThat(missing.getString("msg")).isEqualTo(ServerFailure.INTERNAL_ERROR.msg());
        // A client failure keeps its own code, here 403.
        assertThat(filter((req, res) -> {
            throw PRException.of(ClientFailure.FORBIDDEN);
        }).getIntValue("code")).isEqualTo(403);
    }

    @Test
    void reusableBodyAndRepeatedSubmissions() {
        // /echo is reusable, so the body can be read twice and comes back twice; the same body
        // again inside the 3000 ms window gets 409, while a different body passes.
        assertThat(call(HttpMethod.POST, "/echo", "one")).isEqualTo("[\"one\",\"one\"]");
        assertThat(code(call(HttpMethod.POST, "/echo", "one"))).isEqualTo(AuthError.REPEATED.code());
        assertThat(call(HttpMethod.POST, "/echo", "two")).isEqualTo("[\"two\",\"two\"]");
    }

    @Test
    void rateLimit() {
        // /ping allows 2 calls per 1000 ms, so the third call in quick succession gets 429.
        assertThat(get("/ping")).isEqualTo("pong");
        assertThat(get("/ping")).isEqualTo("pong");
        assertThat(code(get("/ping"))).isEqualTo(429);
    }

    @Test
    void ipRoundTrip() {
        for (String ip : new String[]{"192.168.1.20", "::1", "2001:db8::1"}) {
            // IPv4 and short IPv6 texts come back exactly as written, "::1" included.
            assertThat(VisitHelp.longToIp(VisitHelp.ipToLong(ip))).isEqualTo(ip);
        }
        // A longer IPv6 text is rejected with IllegalArgumentException instead of being converted.
        assertThatThrownBy(() -> VisitHelp.ipToLong("2001:db8:85a3::8a2e:370:7334")).isInstanceOf(IllegalArgumentException.class);
    }
}
