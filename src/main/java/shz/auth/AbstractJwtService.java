/*
 * Issues and checks HMAC-signed JWTs that carry a user id, a user name and a signature over
 * caller-supplied sign data. Subclasses supply the EncryptManager and a per-user EncryptDetail.
 * create signs the sign data with them and stores the result as a claim, then signs the whole
 * token with an Algorithm built from the detail's secret key. verify rebuilds that Algorithm from
 * the same userid and username, checks the token with it, and then checks the stored signature
 * against freshly built sign data. decode, getUserid and getUsername read claims without any
 * check, so callers use them to learn which user to verify as.
 */
package shz.auth;

import com.auth0.jwt.JWT;
import com.auth0.jwt.JWTCreator;
import com.auth0.jwt.algorithms.Algorithm;
import com.auth0.jwt.interfaces.Claim;
import com.auth0.jwt.interfaces.DecodedJWT;

import java.util.Date;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import shz.auth.util.TokenHelp;
import shz.core.NullHelp;
import shz.core.ToMap;
import shz.core.encrypt.EncryptDetail;
import shz.core.encrypt.EncryptManager;
import shz.core.msg.ServerFailureMsg;

/**
 * 抽象服务JWT
 * 默认使用HS256
 *
 * @see Algorithm#HMAC256
 */
public abstract class AbstractJwtService {
    /**
     * Private claim keys for the signed sign data, the user id and the user name; create writes
     * them and the static getters read the same keys back.
     */
    private static final String SIGNATURE = "JWT_SIGNATURE", USERID = "JWT_USERID", USERNAME = "JWT_USERNAME";

    /**
     * Header map passed to withHeader in create; it names HS256, which matches the default HMAC256
     * returned by algorithm.
     */
    protected Map<String, Object> headerClaims() {
        return ToMap.get(2)
                .put("alg", "HS256")
                .put("typ", "JWT")
                .build();
    }

    /**
     * 返回加密实例
     *
     * @return 加密实例
     */
    protected abstract EncryptManager encryptManager();

    /**
     * 返回加密详情
     *
     * @param userid   用户id
     * @param username 用户名
     * @return 加密详情
     */
    protected abstract EncryptDetail encryptDetail(Long userid, String username);

    /**
     * JWT过期时间(秒)
     *
     * @param userid   用户id
     * @param username 用户名
     * @return JWT过期时间(秒)
     */
    public int expireSecond(Long userid, String username) {
        // Default lifetime of 12 * 60 * 60 = 43200 seconds. create sets the expiry from it and also
        // uses it as the upper bound for the not-before delay.
        return 12 * 60 * 60;
    }

    /**
     * JWT延后时间(秒),JWT令牌将在(此行为执行时间+延后时间)后生效
     *
     * @param userid   用户id
     * @param username 用户名
     * @return JWT令牌将在(此行为执行时间+延后时间)后生效
     */
    public int delaySecond(Long userid, String username) {
        // Zero means no notBefore claim, because create adds one only when the delay is positive
        // and below the expiry.
        return 0;
    }

    /**
     * 加密算法
     *
     * @param userid   用户id
     * @param username 用户名
     * @param secret   签名秘钥
     * @return 签名算法
     */
    protected Algorithm algorithm(Long userid, String username, String secret) {
        // create and verify both call this with the same userid, username and secret, so an
        // override must return the same algorithm for both calls or verification will fail.
        return Algorithm.HMAC256(secret);
    }

    /**
     * A null EncryptManager or EncryptDetail fails through ServerFailureMsg before anything is
     * signed.
     */
    public final String create(String jwtId, Long userid, String username, Object signData, Map<String, ?> payloadClaims) {
        JWTCreator.Builder builder = JWT.create()
                .withHeader(headerClaims());
        EncryptManager encryptManager = encryptManager();
        ServerFailureMsg.requireNonNull(encryptManager, "缺少加密实例");
        EncryptDetail encryptDetail = encryptDetail(userid, username);
        ServerFailureMsg.requireNonNull(encryptDetail, "userid:%d,username:%s 缺少加密信息", userid, username);
        // The signature of signData is stored as a claim so verify can later compare it with sign
        // data rebuilt from a later request.
        builder.withClaim(SIGNATURE, encryptManager.sign(encryptDetail, signData));

        if (NullHelp.nonBlank(jwtId)) {
            //JWT唯一标识
            builder.withJWTId(jwtId);
        }
        //用于追踪持有人身份信息
        if (NullHelp.nonBlank(userid)) {
            builder.withClaim(USERID, userid);
        }
        //用于追踪持有人身份信息
        if (NullHelp.nonBlank(username)) {
            builder.withClaim(USERNAME, username);
        }
        // One timestamp feeds issuedAt, expiresAt and notBefore so they share the same base.
        long nowMillis = System.currentTimeMillis();
        // 签发时间
        builder.withIssuedAt(new Date(nowMillis));
        //秒
        int expireSecond = expireSecond(userid, username);
        // 过期时间
        builder.withExpiresAt(new Date(nowMillis + expireSecond * 1000L));
        //秒
        int delaySecond = delaySecond(userid, username);
        // The delay applies only when 0 < delay < expiry. With the default 43200 s expiry, a delay
        // of 60 sets notBefore to now + 60000 ms. A delay of 50000 is ignored, because the token
        // would expire before it took effect.
        if (delaySecond > 0 && delaySecond < expireSecond) {
            builder.withNotBefore(new Date(nowMillis + delaySecond * 1000L));
        }
        if (NullHelp.nonEmpty(payloadClaims)) {
            builder.withPayload(payloadClaims);
        }
        // The secret from the same encryptDetail that produced the signature claim also signs the
        // token.
        return builder.sign(algorithm(userid, username, encryptDetail.getSecretKey()));
    }

    /**
     * Passes a null jwtId, so no JWT id claim is requested.
     */
    public final String create(Long userid, String username, Object signData, Map<String, ?> payloadClaims) {
        return create(null, userid, username, signData, payloadClaims);
    }

    public final String create(Long userid, String username, Object signData) {
        return create(userid, username, signData, null);
    }

    //************************************************************

    /**
     * 从请求中获取token数据
     *
     * @param request 请求
     * @return token数据
     * @see TokenHelp#getToken
     */
    public String getToken(HttpServletRequest request) {
        // The token is read from the Authorization header via TokenHelp; subclasses can override
        // this to read it from another place.
        return TokenHelp.getToken(request, "Authorization");
    }

    /**
     * 解码返回jwt的内容,不做任何验证
     *
     * @param token token数据
     * @return jwt的内容
     */
    public static DecodedJWT decode(String token) {
        // Any parse failure becomes null, which getUserid, getUsername and verify all treat as an
        // absent token.
        try {
            return JWT.decode(token);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * 从jwt的内容中获取用户id
     *
     * @param decodedJWT 解码返回的jwt内容
     * @return 用户id
     */
    public static Long getUserid(DecodedJWT decodedJWT) {
        if (decodedJWT == null) {
            return null;
        }
        Claim claim = decodedJWT.getClaim(USERID);
        // A null result here is what the API filter rejects as UNAUTHORIZED on login-only APIs.
        return claim == null ? null : claim.asLong();
    }

    /**
     * 从jwt的内容中获取用户名
     *
     * @param decodedJWT 解码返回的jwt内容
     * @return 用户名
     */
    public static String getUsername(DecodedJWT decodedJWT) {
        if (decodedJWT == null) {
            return null;
        }
        Claim claim = decodedJWT.getClaim(USERNAME);
        return claim == null ? null : claim.asString();
    }

    /**
     * Returns false instead of throwing for a null token, a missing encryption detail, or a failed
     * library check of signature and time claims. A missing EncryptManager is the only case that
     * throws.
     */
    public final boolean verify(DecodedJWT decodedJWT, Long userid, String username, Object signData) {
        if (decodedJWT == null) {
            return false;
        }
        EncryptManager encryptManager = encryptManager();
        ServerFailureMsg.requireNonNull(encryptManager, "缺少加密实例");
        EncryptDetail encryptDetail = encryptDetail(userid, username);
        if (encryptDetail == null) {
            return false;
        }
        try {
            JWT.require(algorithm(userid, username, encryptDetail.getSecretKey()))
                    .build()
                    .verify(decodedJWT);
        } catch (Exception e) {
            return false;
        }
        // A null signData skips the claim comparison, so only the JWT signature and time claims
        // are checked.
        if (signData == null) {
            return true;
        }
        Claim claim = decodedJWT.getClaim(SIGNATURE);
        if (claim == null) {
            return false;
        }
        String signature = claim.asString();
        if (NullHelp.isBlank(signature)) {
            return false;
        }
        // The stored signature must match signData rebuilt by the caller. In the API filter that
        // is the IP, browser and OS, so a token presented from a different client fails here.
        return encryptManager.checkSign(encryptDetail, signature, signData);
    }
}
