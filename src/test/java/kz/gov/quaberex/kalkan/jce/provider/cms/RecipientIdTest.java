/*
 * Checks that RecipientId equality and hash codes depend on each of the key identifier, the serial
 * number and the issuer, using ids built by id with one fixed issuer.
 */
package kz.gov.quaberex.kalkan.jce.provider.cms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import java.math.BigInteger;

import javax.security.auth.x500.X500Principal;

import org.junit.jupiter.api.Test;

class RecipientIdTest {

    private static RecipientId id(byte[] keyId, long serial) {
        RecipientId id = new RecipientId();
        id.setKeyIdentifier(keyId);
        id.setSerialNumber(BigInteger.valueOf(serial));
        id.setIssuer(new X500Principal("CN=CA, C=KZ"));
        return id;
    }

    @Test
    void equalIdsHashAlikeAndEachFieldCounts() {
        // Distinct arrays with the same contents compare equal, so the key identifier is compared
        // by content.
        assertEquals(id(new byte[] {1, 2}, 7), id(new byte[] {1, 2}, 7));
        assertEquals(id(new byte[] {1, 2}, 7).hashCode(), id(new byte[] {1, 2}, 7).hashCode());
        // Two null key identifiers are equal, while null against a non-null identifier is not.
        assertEquals(id(null, 7), id(null, 7));
        assertNotEquals(id(new byte[] {1, 2}, 7), id(new byte[] {1, 3}, 7));
        assertNotEquals(id(new byte[] {1, 2}, 7), id(null, 7));
        assertNotEquals(id(new byte[] {1, 2}, 7), id(new byte[] {1, 2}, 8));
        RecipientId other = id(new byte[] {1, 2}, 7);
        // Only the issuer differs here, so this alone must break equality.
        other.setIssuer(new X500Principal("CN=Other"));
        assertNotEquals(id(new byte[] {1, 2}, 7), other);
    }
}
