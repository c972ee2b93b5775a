/*
 * Token driver whose constructor refuses to finish, so new JaCarta(...) never yields an object.
 * Every override of the AKToken contract throws UnsupportedOperationException instead of talking
 * to the card.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.security.PrivateKey;
import java.util.Map;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;

/**
 * Recognised by its ATR, but its card commands are not part of this code: opening it refuses.
 */
public final class JaCarta extends AKToken {

    public JaCarta(String tName, String pin) throws KalkanException {
        // Any work the superclass constructor does with the terminal name and PIN runs before the
        // refusal below.
        super(tName, pin);
        // Thrown as the checked KalkanException with CARD_EXCEPTION, so a caller such as a key
        // store load sees an ordinary token error.
        throw new KalkanException("JaCarta is not supported", PCSCCode.CARD_EXCEPTION);
    }

    /**
     * Unlike the constructor, each method here throws an unchecked exception, which a handler that
     * catches only KalkanException will not stop.
     */
    @Override
    public void disconnect() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    protected void verifyPin(String pin) throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] getPublicKey(String algName, byte keyId) throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] sign(String algName, byte[] data, byte keyId) throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void setCertificate(String id, byte[] cert) throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte generateKeyPair(String algName, String alias, boolean re, int keyLen) throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public byte[] getCertificate(String id) throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public Map<String, Byte> getAliases() throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public PrivateKey getKey(String id) throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void deleteEntry(String id) throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    /**
     * The methods that declare no checked exception, such as this one and disconnect, fail in the
     * same way.
     */
    @Override
    public byte[] getRandom(int len) {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public void changePin(byte pinType, String pin) throws KalkanException {
        throw new UnsupportedOperationException("Not supported yet.");
    }
}
