package kz.gov.quaberex.kalkan.asn1.knca;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;

/**
 * Object identifiers of the GOST algorithms. The values are the registered identifiers of the
 * same algorithms (RFC 4357, RFC 7836, RFC 9215).
 */
public interface KNCAObjectIdentifiers {
    /** GOST 34.310-2004 public key */
    ASN1ObjectIdentifier gost34310_2004 = new ASN1ObjectIdentifier("1.2.643.2.2.19");
    /** GOST 34.310-2004 parameter set A */
    ASN1ObjectIdentifier gost34310_2004_PKIGOVKZ_A = new ASN1ObjectIdentifier("1.2.643.2.2.35.1");
    /** GOST 34.311-95 digest, test parameter set */
    ASN1ObjectIdentifier gost34311_95_TestParamSet = new ASN1ObjectIdentifier("1.2.643.2.2.30.0");

    /** GOST 34.10-2015 512-bit public key */
    ASN1ObjectIdentifier gost3410_2015_512 = new ASN1ObjectIdentifier("1.2.643.7.1.1.1.2");
    /** GOST 34.10-2015 512-bit parameter set A */
    ASN1ObjectIdentifier gost3410_2015_512_ParamSetA = new ASN1ObjectIdentifier("1.2.643.7.1.2.1.2.1");
    /** GOST 34.10-2015 256-bit public key */
    ASN1ObjectIdentifier gost3410_2015_256 = new ASN1ObjectIdentifier("1.2.643.7.1.1.1.1");
    /** GOST 34.10-2015 256-bit parameter set A */
    ASN1ObjectIdentifier gost3410_2015_256_ParamSetA = new ASN1ObjectIdentifier("1.2.643.7.1.2.1.1.1");
    /** GOST 34.11-2015 512-bit digest */
    ASN1ObjectIdentifier gost3411_2015_512 = new ASN1ObjectIdentifier("1.2.643.7.1.1.2.3");
    /** Signature GOST 34.11-2015-512 with GOST 34.10-2015-512 */
    ASN1ObjectIdentifier gost3411_2015_with_gost3410_2015_512 = new ASN1ObjectIdentifier("1.2.643.7.1.1.3.3");
}
