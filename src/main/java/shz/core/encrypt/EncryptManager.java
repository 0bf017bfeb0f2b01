/*
 * Signs data with HMAC-SHA256 keyed by a detail's secret and returns Base64 text; a signature is
 * checked by signing again and comparing.
 */
package shz.core.encrypt;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import shz.core.PRException;

/**
 * 加密实例,以HmacSHA256签名
 */
public class EncryptManager {

    /**
     * 以加密详情的秘钥签名数据,返回Base64文本
     */
    public String sign(EncryptDetail detail, Object data) {
        try {
            // A new Mac per call, so concurrent calls share no Mac state.
            final Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(detail.getSecretKey().getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            // Data becomes text through String.valueOf, so null signs as "null" and other objects
            // sign by their toString.
            return Base64.getEncoder().encodeToString(mac.doFinal(String.valueOf(data).getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw PRException.of(e);
        }
    }

    /**
     * 签名与数据一致时返回true
     */
    public boolean checkSign(EncryptDetail detail, String signature, Object data) {
        // MessageDigest.isEqual takes time independent of where the bytes first differ; a null
        // signature throws NullPointerException.
        return MessageDigest.isEqual(signature.getBytes(StandardCharsets.UTF_8),
                sign(detail, data).getBytes(StandardCharsets.UTF_8));
    }
}
