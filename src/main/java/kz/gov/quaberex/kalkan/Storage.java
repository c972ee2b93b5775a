package kz.gov.quaberex.kalkan;

import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;

/**
 * Token types that PCSCUtils recognises by ATR; the name is the key store type that
 * TokenDispatcher opens the token under.
 */
public enum Storage {
    KZIDCARD(TokenDispatcher.KZIDCARD),
    KAZTOKEN(TokenDispatcher.KAZTOKEN),
    ETOKEN_72K(TokenDispatcher.ETOKEN72K),
    JACARTA(TokenDispatcher.JACARTA),
    AKEY(TokenDispatcher.AKEY),
    ETOKEN_5110(TokenDispatcher.ETOKEN5110);

    /**
     * Key store type name; KalkanProvider registers each token KeyStore under this same
     * TokenDispatcher string.
     */
    private final String name;

    Storage(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
