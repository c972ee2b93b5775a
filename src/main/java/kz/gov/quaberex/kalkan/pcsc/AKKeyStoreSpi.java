/*
 * Presents a token as a JCA key store. Loading reads the whole stream as a UTF-8 terminal name and
 * asks TokenDispatcher for a driver of this store's type, opened with the password as PIN. After
 * that, every lookup and write goes straight to the token, with no local cache, so each call
 * re-reads the card. Token errors become whatever checked exception the JCA method allows, or
 * ProviderException where it allows none. The nested subclasses fix the token type through a
 * no-argument constructor, the form a provider uses to create an instance.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.ProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

/**
 * Key store over a token: load reads the terminal name from the stream and opens the token with
 * the PIN; its aliases, keys and certificates are the driver's.
 */
public class AKKeyStoreSpi extends KeyStoreSpi {

    /**
     * One of the TokenDispatcher type constants; it picks which driver engineLoad opens.
     */
    private final String type;
    /**
     * Null until engineLoad succeeds, so every other method needs load to have run first.
     */
    private AKToken token;

    protected AKKeyStoreSpi(String type) {
        this.type = type;
    }

    @Override
    public void engineLoad(InputStream stream, char[] password) throws IOException {
        // The stream must not be null, as KeyStore.load(null, ...) would fail here. Its bytes are
        // taken whole as the name, with no trimming.
        String tName = new String(stream.readAllBytes(), StandardCharsets.UTF_8);
        try {
            // A null password is passed on as a null PIN.
            token = TokenDispatcher.INSTANCE.instantiateToken(type, tName, password == null ? null : new String(password));
        } catch (KalkanException e) {
            // The token's message is kept and the original exception is attached as the cause.
            throw new IOException(e.getMessage(), e);
        }
    }

    private Map<String, Byte> aliases() {
        try {
            // Read afresh from the token on every call; the map's keys are the aliases.
            return token.getAliases();
        } catch (KalkanException e) {
            throw new ProviderException(e);
        }
    }

    @Override
    public Enumeration<String> engineAliases() {
        return Collections.enumeration(aliases().keySet());
    }

    @Override
    public boolean engineContainsAlias(String alias) {
        return aliases().containsKey(alias);
    }

    @Override
    public int engineSize() {
        return aliases().size();
    }

    @Override
    public boolean engineIsKeyEntry(String alias) {
        // Every alias on the token counts as a key entry.
        return engineContainsAlias(alias);
    }

    @Override
    public boolean engineIsCertificateEntry(String alias) {
        // No entry is ever reported as a certificate-only entry.
        return false;
    }

    @Override
    public Key engineGetKey(String alias, char[] password) throws UnrecoverableKeyException {
        try {
            // The password argument is ignored; the token was already opened with the PIN given at
            // load.
            return token.getKey(alias);
        } catch (KalkanException e) {
            throw (UnrecoverableKeyException) new UnrecoverableKeyException(e.getMessage()).initCause(e);
        }
    }

    @Override
    public Certificate engineGetCertificate(String alias) {
        try {
            byte[] cert = token.getCertificate(alias);
            // A null byte array means the alias has no certificate. Otherwise the bytes are parsed
            // by the X.509 factory of the provider named "KALKAN", and any failure, including that
            // provider being absent, becomes a ProviderException.
            return cert == null ? null : CertificateFactory.getInstance("X.509", "KALKAN")
                    .generateCertificate(new ByteArrayInputStream(cert));
        } catch (Exception e) {
            throw new ProviderException(e);
        }
    }

    @Override
    public Certificate[] engineGetCertificateChain(String alias) {
        Certificate cert = engineGetCertificate(alias);
        // The chain holds only the entry's own certificate; issuers are not looked up.
        return cert == null ? null : new Certificate[] {cert};
    }

    @Override
    public String engineGetCertificateAlias(Certificate cert) {
        // Linear search: each alias's certificate is read from the card and parsed in turn. A
        // match needs equal encodings, and the first matching alias wins.
        for (String alias : aliases().keySet()) {
            if (cert.equals(engineGetCertificate(alias)))
                return alias;
        }
        return null;
    }

    @Override
    public Date engineGetCreationDate(String alias) {
        // The token records no creation time.
        return null;
    }

    /**
     * The key stays on the token; the chain's first certificate is written to it.
     */
    @Override
    public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
        // The key and password are ignored. A null or empty chain throws before the token is
        // called.
        engineSetCertificateEntry(alias, chain[0]);
    }

    @Override
    public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
        // The encoded key is ignored in the same way; only chain[0] is stored.
        engineSetCertificateEntry(alias, chain[0]);
    }

    @Override
    public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
        try {
            // Stored as its DER encoding under the alias.
            token.setCertificate(alias, cert.getEncoded());
        } catch (KalkanException | CertificateEncodingException e) {
            throw new KeyStoreException(e);
        }
    }

    @Override
    public void engineDeleteEntry(String alias) throws KeyStoreException {
        try {
            // Removal happens on the token at once; engineStore has nothing to persist.
            token.deleteEntry(alias);
        } catch (KalkanException e) {
            throw new KeyStoreException(e);
        }
    }

    /**
     * The token keeps its entries itself.
     */
    @Override
    public void engineStore(OutputStream stream, char[] password) {
    }

    /**
     * Each nested class binds one token type, so a provider can register it by class name alone.
     */
    public static class KZIDCard extends AKKeyStoreSpi {
        public KZIDCard() {
            super(TokenDispatcher.KZIDCARD);
        }
    }

    public static class Kaztoken extends AKKeyStoreSpi {
        public Kaztoken() {
            super(TokenDispatcher.KAZTOKEN);
        }
    }

    public static class EToken72K extends AKKeyStoreSpi {
        public EToken72K() {
            super(TokenDispatcher.ETOKEN72K);
        }
    }

    public static class EToken5110 extends AKKeyStoreSpi {
        public EToken5110() {
            super(TokenDispatcher.ETOKEN5110);
        }
    }

    public static class JaCarta extends AKKeyStoreSpi {
        public JaCarta() {
            super(TokenDispatcher.JACARTA);
        }
    }

    public static class AKey extends AKKeyStoreSpi {
        public AKey() {
            super(TokenDispatcher.AKEY);
        }
    }
}
