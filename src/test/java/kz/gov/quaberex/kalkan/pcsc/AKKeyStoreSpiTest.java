/*
 * Tests the AKKZIDCardStore and AKEtoken5110Store key store types, which load with the terminal
 * name as the stream content and the PIN as the password. Each case resets PcscStandIn and creates
 * keys on the first listed card through TokenDispatcher. It then loads the store, compares its
 * aliases with the token's, signs with a store key and verifies with the card's public key, and
 * reads back a stored certificate after a fresh load. Load failures arrive as IOException whose
 * cause is a KalkanException carrying the PCSC code.
 */
package kz.gov.quaberex.kalkan.pcsc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HashSet;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;
import kz.gov.quaberex.kalkan.stubs.PcscStandIn;
import kz.gov.quaberex.kalkan.stubs.TempleKeyStore;
import kz.gov.quaberex.kalkan.util.io.Streams;

/**
 * The AK…Store key stores on the stand-in cards, in the steps of tokens.Sample.loadFromKeyStore.
 */
class AKKeyStoreSpiTest {
    /**
     * The PIN the cards accept after PcscStandIn.reset.
     */
    private static final char[] PIN = "1111".toCharArray();

    @BeforeAll
    static void kalkan() {
        Security.addProvider(new KalkanProvider());
    }

    /**
     * The stream's content is the terminal name, and the type is resolved from the installed
     * providers without naming one.
     */
    private static KeyStore load(String type, String tName, char[] pin) throws Exception {
        KeyStore ks = KeyStore.getInstance(type);
        ks.load(Streams.fromString(tName), pin);
        return ks;
    }

    @ParameterizedTest
    @CsvSource({"AKKZIDCardStore, GOST1, GOST2", "AKEtoken5110Store, 4b6531, 4b6532"})
    void storeSignsWithTheTokenKeyAndKeepsCertificates(String type, String alias1, String alias2) throws Exception {
        // Resetting the cards keeps keys from the other parameter row out of this run.
        PcscStandIn.reset();
        Smartcard card = PCSCUtils.loadSlotListByStorage(type).get(0);
        AKToken token = TokenDispatcher.INSTANCE.instantiateToken(card, PIN);
        token.generateKeyPair("GOST512", alias1, false, 0);
        // Both slots are filled, but only the second key's id is kept for the public key lookup
        // below.
        byte keyId = token.generateKeyPair("GOST512", alias2, false, 0);

        KeyStore ks = load(type, card.getTerminalName(), PIN);
        // Loading the store leaves its opened token in the dispatcher, and this test reads aliases
        // and the public key from that token.
        token = TokenDispatcher.INSTANCE.getToken(card.getTerminalName());
        assertEquals(token.getAliases().keySet(), new HashSet<>(Collections.list(ks.aliases())));
        // The ID card lists aliases with the token id appended, while the eToken lists them as
        // given.
        String alias = type.equals(TokenDispatcher.KZIDCARD) ? alias2 + token.getTokenId() : alias2;
        assertTrue(ks.isKeyEntry(alias));

        Signature signature = Signature.getInstance("ECGOST3410-2015");
        signature.initSign((PrivateKey) ks.getKey(alias, PIN));
        signature.update("sample".getBytes());
        byte[] sign = signature.sign();
        // The public key is read from the card by key id and rebuilt, so verification does not
        // depend on the key store.
        PublicKey pub = AKPublicKeyUtil.generatePublic("GOST512", token.getPublicKey("GOST512", keyId));
        signature.initVerify(pub);
        signature.update("sample".getBytes());
        assertTrue(signature.verify(sign));

        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410-2015", "KALKAN");
        kpg.initialize(512);
        KeyPair ca = kpg.generateKeyPair();
        // A certificate for the card's key, signed by a software CA key.
        X509Certificate cert = TempleKeyStore.certificate("CN=Holder", pub, "CN=CA", ca.getPrivate());
        ks.setCertificateEntry(alias, cert);
        // A freshly loaded store returns the same certificate, so setCertificateEntry must write
        // it to the card and not only to this store object.
        assertEquals(cert, load(type, card.getTerminalName(), PIN).getCertificate(alias));
        assertEquals(pub, ks.getCertificateChain(alias)[0].getPublicKey());
    }

    @Test
    void loadFailsWithTheDriversError() throws Exception {
        PcscStandIn.reset();
        String tName = PCSCUtils.loadSlotListByStorage(TokenDispatcher.KZIDCARD).get(0).getTerminalName();
        // A wrong PIN makes load fail with WRONG_PIN in the cause.
        IOException e = assertThrows(IOException.class, () -> load(TokenDispatcher.KZIDCARD, tName, "2222".toCharArray()));
        assertEquals(PCSCCode.WRONG_PIN, ((KalkanException) e.getCause()).getErrorCode());
        // Opening the ID card's terminal as a different token type fails with CARD_EXCEPTION.
        e = assertThrows(IOException.class, () -> load(TokenDispatcher.KAZTOKEN, tName, PIN));
        assertEquals(PCSCCode.CARD_EXCEPTION, ((KalkanException) e.getCause()).getErrorCode());
    }
}
