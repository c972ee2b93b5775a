/*
 * Wraps an encoded elliptic-curve private key in a KeySpec whose getFormat always returns PLAIN.
 */
package kz.gov.quaberex.kalkan.jce.spec;

import java.security.spec.EncodedKeySpec;

public class ECKalkanPrivateKeySpec extends EncodedKeySpec {

    private static final String keyFormat = "PLAIN";
    
    public ECKalkanPrivateKeySpec(byte[] encodedKey) {
        super(encodedKey);
    }

    public String getFormat() {
        return keyFormat;
    }
}
