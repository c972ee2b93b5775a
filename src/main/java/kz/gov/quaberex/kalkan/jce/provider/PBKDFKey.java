package kz.gov.quaberex.kalkan.jce.provider;

import javax.crypto.SecretKey;

/**
 * This is an interface, which is implemented by secret keys generated with Password-Based Key Derivation Functions.
 */
public interface PBKDFKey extends SecretKey {
}
