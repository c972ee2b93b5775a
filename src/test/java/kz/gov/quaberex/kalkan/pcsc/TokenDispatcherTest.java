/*
 * Tests the KZ ID card and eToken 5110 drivers through the TokenDispatcher singleton. Before each
 * test freshCards resets PcscStandIn, clears the eToken protocol property and drops cached tokens,
 * because the dispatcher keeps opened tokens by terminal name across tests. Helpers open the
 * single card of a type, assert a failure's PCSCCode and return it, and sign then verify in
 * software. The cases cover on-card key generation and signing, RSA signatures, certificate
 * storage with its compressed size limit, PIN retries, blocking and change, access without a PIN,
 * unknown and deleted aliases, and the dispatcher's cache.
 */
package kz.gov.quaberex.kalkan.pcsc;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.Signature;
import java.util.List;

import javax.smartcardio.CardChannel;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.TerminalFactory;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;
import kz.gov.quaberex.kalkan.pcsc.tokens.EToken5110;
import kz.gov.quaberex.kalkan.stubs.PcscStandIn;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

/**
 * The KZ ID card and eToken 5110 jobs through TokenDispatcher and the drivers, on the stand-in
 * cards (stubs/, chosen by the surefire argLine).
 */
class TokenDispatcherTest {
    private static final String KZ = TokenDispatcher.KZIDCARD;
    private static final String ET = TokenDispatcher.ETOKEN5110;
    /**
     * System property the tests set to T=0 or T=1 before opening an eToken; it is cleared before
     * each test.
     */
    private static final String PROTOCOL = "standin.etoken.protocol";
    private static final TokenDispatcher TD = TokenDispatcher.INSTANCE;
    private static final byte[] DATA = "sample".getBytes();

    @BeforeAll
    static void kalkan() {
        Security.addProvider(new KalkanProvider());
    }

    @BeforeEach
    void freshCards() {
        PcscStandIn.reset();
        System.clearProperty(PROTOCOL);
        // Without this, open could hand back a token cached by an earlier test instead of a fresh
        // one.
        TD.removeToken(card(KZ).getTerminalName());
        TD.removeToken(card(ET).getTerminalName());
    }

    /**
     * Exactly one card of each type is expected, and the test fails otherwise.
     */
    private static Smartcard card(String type) {
        List<Smartcard> cards = PCSCUtils.loadSlotListByStorage(type);
        assertEquals(1, cards.size());
        return cards.get(0);
    }

    private static AKToken open(String type, String pin) throws KalkanException {
        // A null pin opens the token with no PIN, which the no-PIN test relies on.
        return TD.instantiateToken(card(type), pin == null ? null : pin.toCharArray());
    }

    /**
     * Returns the exception so callers can read its extra fields with get.
     */
    private static KalkanException fails(PCSCCode code, Executable e) {
        KalkanException ex = assertThrows(KalkanException.class, e);
        assertEquals(code, ex.getErrorCode());
        return ex;
    }

    private static byte[] random(int n) {
        byte[] b = new byte[n];
        new SecureRandom().nextBytes(b);
        return b;
    }

    /**
     * Signs and verifies on one instance, since init for verification resets the state left by
     * signing.
     */
    private static boolean verifies(PrivateKey key, PublicKey pub) throws Exception {
        Signature s = Signature.getInstance("ECGOST3410-2015", "KALKAN");
        s.initSign(key);
        s.update(DATA);
        byte[] sig = s.sign();
        s.initVerify(pub);
        s.update(DATA);
        return s.verify(sig);
    }

    @ParameterizedTest
    @CsvSource({"AKKZIDCardStore, GOST2", "AKEtoken5110Store, 4b657932"})
    void sampleFlowGeneratesOnTheCardSignsThereAndVerifiesInSoftware(String type, String alias) throws Exception {
        if (type.equals(KZ)) // the driver lists the GOST keys 1 and 2 only together
            open(KZ, "1111").generateKeyPair("GOST512", "GOST1", false, 0);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410-2015", "KALKAN");
        // The spec sends generation to the card under alias with the given PIN, so kp's private
        // key refers to a key on the card.
        kpg.initialize(new AKAlgorithmParameterSpec(card(type), alias, "1111".toCharArray()));
        KeyPair kp = kpg.generateKeyPair();
        assertTrue(verifies(kp.getPrivate(), kp.getPublic()));
        // the key is found again under its alias when the token is opened anew
        AKToken t = open(type, "1111");
        // Aliases on the ID card carry the token id suffix, while eToken aliases are listed as
        // given.
        String listed = type.equals(KZ) ? alias + t.getTokenId() : alias;
        assertTrue(t.getAliases().containsKey(listed));
        // The key fetched from the reopened token must still pair with the generated public key.
        assertTrue(verifies(t.getKey(listed), kp.getPublic()));
    }

    @ParameterizedTest
    @CsvSource({"AKKZIDCardStore, RSA1, T=1", "AKEtoken5110Store, 525341, T=0", "AKEtoken5110Store, 525341, T=1"})
    void rsaKeySignsAndCertificateIsWrittenAndReadBack(String type, String alias, String protocol) throws Exception {
        System.setProperty(PROTOCOL, protocol);
        AKToken t = open(type, "1111");
        // The returned byte is the card's key id, which the signature and public key lookups below
        // use.
        byte id = t.generateKeyPair("RSA", alias, false, 2048);
        if (type.equals(KZ)) { // the driver lists RSA keys in pairs, when opened
            t.generateKeyPair("RSA", "RSA2", false, 2048);
            // Reopening makes the new RSA keys appear in the alias list, and the alias gets the
            // token id suffix.
            t = open(type, "1111");
            alias += t.getTokenId();
        }
        assertEquals(id, ((AKRSAPrivateKey) t.getKey(alias)).getKeyId());
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(DATA);
        // The card signs the given bytes as they are, so the fixed prefix that SHA256withRSA
        // verification expects goes before the 32-byte hash.
        byte[] sig = t.sign("RSA", Hex.decode("3031300d060960864801650304020105000420" + Hex.encodeStr(hash)), id);
        Signature v = Signature.getInstance("SHA256withRSA");
        // The card returns the modulus, which the utility pairs with exponent 65537.
        v.initVerify(AKPublicKeyUtil.generatePublic("RSA", t.getPublicKey("RSA", id)));
        v.update(DATA);
        assertTrue(v.verify(sig));

        byte[] cert = random(1500); // gzipped over several chunks of either protocol
        t.setCertificate(alias, cert);
        // Reading through a newly opened token shows the certificate was stored on the card.
        assertArrayEquals(cert, open(type, "1111").getCertificate(alias));
        AKToken last = open(type, "1111");
        // alias is reassigned above, so an effectively final copy is needed for the lambda.
        String a = alias;
        // Random bytes barely compress, so 3000 of them go over the 2048-byte limit the exception
        // reports under MaxGZCertSize.
        KalkanException e = fails(PCSCCode.LARGE_GZCERT, () -> last.setCertificate(a, random(3000)));
        assertEquals(2048, e.get("MaxGZCertSize"));
        // The refused write leaves the earlier certificate intact.
        assertArrayEquals(cert, last.getCertificate(alias));
        if (type.equals(ET)) { // a certificate stored uncompressed is read back as it was stored
            byte[] raw = random(200);
            // The write goes straight to the eToken terminal through smartcardio, bypassing the
            // driver.
            CardChannel ch = TerminalFactory.getDefault().terminals().getTerminal(card(ET).getTerminalName()).connect("*").getBasicChannel();
            // The 207-byte body is the 7-byte header decoded from hex followed by the 200 raw
            // bytes.
            assertEquals(0x9000, ch.transmit(new CommandAPDU(0x80, 0x12, 0x27, 0x00,
                    ByteBuffer.allocate(207).put(Hex.decode("00c80003525341")).put(raw).array())).getSW());
            assertArrayEquals(raw, last.getCertificate(alias));
        }
    }

    @Test
    void wrongPinGivesRetriesThenBlocks() throws Exception {
        // A correct PIN then restores the counter, so the loop sees 2, 1 and 0 left again; after
        // that even the right PIN is refused as blocked.
        assertEquals(2, fails(PCSCCode.WRONG_PIN, () -> open(KZ, "2222")).get(AKToken.RETRY_COUNT));
        open(KZ, "1111");
        for (int left = 2; left >= 0; left--)
            assertEquals(left, fails(PCSCCode.WRONG_PIN, () -> open(KZ, "2222")).get(AKToken.RETRY_COUNT));
        fails(PCSCCode.BLOCKED_PIN, () -> open(KZ, "1111"));

        // The eToken reports the card's status word under SW instead of a retry count.
        assertEquals(0x63C2, fails(PCSCCode.WRONG_PIN, () -> open(ET, "2222")).get(AKToken.SW));
        EToken5110 et = (EToken5110) open(ET, "1111");
        et.generateKeyPair("GOST512", "4b6579", false, 0);
        // After the change only the new PIN opens the token, and the key made before the change is
        // still listed.
        et.changePin((byte) 0, "2222");
        fails(PCSCCode.WRONG_PIN, () -> open(ET, "1111"));
        assertEquals(1, open(ET, "2222").getAliases().size());
        et.formatAndResetPwd(); // empties the token, PIN back to 1111
        assertTrue(open(ET, "1111").getAliases().isEmpty());
    }

    @Test
    void withoutPinTheTokenOpensWithItsPublicPartAndRefusesKeys() throws Exception {
        AKToken kz = open(KZ, null);
        // The public data is readable without a PIN, while any key request fails with
        // INVALID_PIN_VALUE.
        assertEquals("ТЕСТОВ ТЕСТ ТЕСТОВИЧ", kz.getPublicPartInfo("FULLNAME"));
        assertEquals("ТЕСТОВИЧ", kz.getPublicPartInfo("MIDDLENAME"));
        assertEquals("880415300123", kz.getPublicPartInfo("IIN"));
        // Token ids are 18 characters on the ID card and 16 on the eToken.
        assertEquals(18, kz.getTokenId().length());
        assertEquals(8, kz.getRandom(8).length);
        fails(PCSCCode.INVALID_PIN_VALUE, () -> kz.getKey("GOST1" + kz.getTokenId()));
        AKToken et = open(ET, null);
        assertEquals(16, et.getTokenId().length());
        fails(PCSCCode.INVALID_PIN_VALUE, () -> et.getKey("4b6579"));
    }

    @Test
    void unknownOrDeletedAliasIsRefused() throws Exception {
        AKToken kz = open(KZ, "1111");
        // The ID card knows the alias only with its token id suffix, so the bare name is unknown.
        fails(PCSCCode.INVALID_PRIVKEY, () -> kz.getKey("GOST1"));
        // An alias the ID card driver does not accept is refused at generation.
        fails(PCSCCode.GENKEYPAIR_FAILURE, () -> kz.generateKeyPair("GOST512", "KEY1", false, 0));
        // A missing certificate is returned as null rather than raised.
        assertNull(kz.getCertificate("GOST1" + kz.getTokenId()));

        AKToken et = open(ET, "1111");
        fails(PCSCCode.INVALID_PRIVKEY, () -> et.getKey("4b6579"));
        et.generateKeyPair("GOST512", "4b6579", false, 0);
        // Generating under an alias that is already taken fails.
        fails(PCSCCode.GENKEYPAIR_FAILURE, () -> et.generateKeyPair("GOST512", "4b6579", false, 0));
        et.deleteEntry("4b6579");
        fails(PCSCCode.INVALID_PRIVKEY, () -> et.getKey("4b6579"));
        // A token opened after the deletion no longer lists the alias either.
        assertFalse(open(ET, "1111").getAliases().containsKey("4b6579"));
        et.generateKeyPair("GOST512", "4b6579", false, 0); // the token that deleted it takes the alias again
    }

    @Test
    void dispatcherHoldsOpenedTokensAndSlotsFilterByType() throws Exception {
        assertTrue(PCSCUtils.loadSlotListByStorage(TokenDispatcher.JACARTA).isEmpty());
        // Two slots in all, and the type filter finds none of the Jacarta type.
        assertEquals(2, PCSCUtils.loadSlotList().size());
        String name = card(ET).getTerminalName();
        // getToken only returns tokens opened through the dispatcher and not yet removed.
        fails(PCSCCode.CARD_EXCEPTION, () -> TD.getToken(name));
        AKToken t = open(ET, "1111");
        assertSame(t, TD.getToken(name));
        TD.removeToken(name);
        fails(PCSCCode.CARD_EXCEPTION, () -> TD.getToken(name));
        // Once removed from the dispatcher, the token object itself refuses further use.
        assertThrows(IllegalStateException.class, t::getAliases);
    }
}
