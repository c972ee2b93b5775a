/*
 * Wraps an encoded RSA private key in a KeySpec whose getFormat always returns PLAIN.
 */
package kz.gov.quaberex.kalkan.jce.spec;

import java.security.spec.EncodedKeySpec;

public class KalkanRSAPrivateKeySpec extends EncodedKeySpec {

    private static final String keyFormat = "PLAIN";
    
    public KalkanRSAPrivateKeySpec(byte[] encodedKey) {
        super(encodedKey);
    }

    public String getFormat() {
        return keyFormat;
    }
}
