package kz.gov.quaberex.kalkan.enums;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;

/**
 * Hash algorithms of an OCSP CertID.
 */
public enum HashAlg {
    /**
     * Only SHA-1 is defined, so fromOid returns null for every other digest identifier.
     */
    SHA1(OIWObjectIdentifiers.idSHA1);

    private final ASN1ObjectIdentifier oid;

    HashAlg(ASN1ObjectIdentifier oid) {
        this.oid = oid;
    }

    public ASN1ObjectIdentifier getOid() {
        return oid;
    }

    /**
     * Returns the algorithm with the given dotted OID, or null when none has it.
     */
    public static HashAlg fromOid(String oid) {
        for (HashAlg alg : values()) {
            // Compares dotted string forms; a null argument simply matches nothing.
            if (alg.oid.getId().equals(oid))
                return alg;
        }
        return null;
    }
}
