/*
 * Immutable holder of the secret key that EncryptManager signs with.
 */
package shz.core.encrypt;

/**
 * 加密详情
 */
public class EncryptDetail {
    private final String secretKey;

    public EncryptDetail(String secretKey) {
        this.secretKey = secretKey;
    }

    public String getSecretKey() {
        return secretKey;
    }
}
