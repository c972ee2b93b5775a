/*
 * Exposes GOST3411_2015_512Digest as a JCA MessageDigest through the library's adapter.
 */
package kz.gov.quaberex.kalkan.jce.provider.asymmetric.ecgost15;

import org.bouncycastle.jce.provider.JDKMessageDigest;

import kz.gov.quaberex.kalkan.crypto.digests.GOST3411_2015_512Digest;

/**
 * MessageDigest GOST3411-2015-512.
 */
public class DigestSpi extends JDKMessageDigest {

    public DigestSpi() {
        super(new GOST3411_2015_512Digest());
    }
}
