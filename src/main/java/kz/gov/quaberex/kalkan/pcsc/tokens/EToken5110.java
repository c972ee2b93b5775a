/*
 * Drives one model of PC/SC smart-card token through APDU commands. The constructor selects the
 * applet, reads the serial number into tokenId, loads the object list into the alias maps and
 * verifies the PIN when one is given. Objects on the card are named by hex aliases, and
 * getAliasAsByteArray turns each alias into the length-prefixed name that the key, sign,
 * certificate and delete commands carry. getPublicKey and sign find that name through revAliases,
 * so they depend on an earlier getAliases call. Every command goes through the inherited capdu and
 * respApdu fields, so two concurrent calls on one instance would overwrite each other's command
 * and reply.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.AKGOST3410_2015PrivateKey;
import kz.gov.quaberex.kalkan.pcsc.AKGOST34310PrivateKey;
import kz.gov.quaberex.kalkan.pcsc.AKRSAPrivateKey;
import kz.gov.quaberex.kalkan.util.ByteUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

/**
 * This class implements eToken 5110 support.
 *
 */
public final class EToken5110 extends AKToken {
    /**
     * Application identifier sent with SELECT by name (INS 0xA4, P1 0x04) in the constructor; any
     * reply other than 9000 means the card is rejected as the wrong token type.
     */
    private final static byte[] aid = new byte[]{(byte) 0xA0, 0x00, 0x67, 0x61, 0x6D, 0x6D, 0x61, 0x74, 0x65, 0x63, 0x68, 0x67, 0x00};

    /**
     * Maps a hex alias to its one-byte object index; each getAliases call replaces it, and it
     * stays null until the constructor reaches getAliases.
     */
    private Map<String, Byte> aliases = null;
    /**
     * Reverse of aliases, used by getPublicKey and sign to turn a keyId back into the alias the
     * card commands need.
     */
    private Map<Byte, String> revAliases = null;

    public EToken5110(String tName, String pin) throws KalkanException {
        super(tName, pin);
        connect();
        try {
            capdu = new CommandAPDU(0x00, 0xa4, 0x04, 0x00, aid);
            respApdu = ch.transmit(capdu);

            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.NOT_ETOKEN5110);


            // The reply to this command is neither checked nor read before the next command is
            // sent.
            capdu = new CommandAPDU(0x80, 0x15, 0x20, 0x00);
            respApdu = ch.transmit(capdu);

            // Asks for up to 100 bytes; the serial is taken from data bytes 9 to 16, so a reply
            // shorter than 17 data bytes makes arraycopy throw IndexOutOfBoundsException rather
            // than a KalkanException.
            capdu = new CommandAPDU(0x80, 0x15, 0x21, 0x00, 100);
            respApdu = ch.transmit(capdu);

            byte[] tokensn = new byte[8];
            System.arraycopy(respApdu.getData(), 9, tokensn, 0, tokensn.length);

            // Eight serial bytes become a 16-character hex tokenId.
            tokenId = Hex.encodeStr(tokensn);
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }

        // getAliases creates and fills the alias maps, after the card handshake.
        getAliases();
        // A null PIN skips verification so the token opens without login, but an empty string is
        // passed on and verifyPin rejects it.
        if (pin != null)
            verifyPin(pin);
    }

    @Override
    public void disconnect() {
        try {
            // disconnect(false) ends the session without resetting the card; a failure here is
            // only logged, never thrown.
            if (sc != null)
                sc.disconnect(false);
        } catch (CardException e) {
            debugOut(e.getMessage());
        }
    }

    @Override
    protected void verifyPin(String pin) throws KalkanException {
        if (pin == null || pin.isEmpty())
            throw new KalkanException(PCSCCode.INVALID_PIN_VALUE);

        try {
            // The PIN goes out as its bytes in the platform default charset, with no length
            // header.
            capdu = new CommandAPDU(0x80, 0x10, 0x21, 0x00, pin.getBytes());
            respApdu = ch.transmit(capdu);

            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.WRONG_PIN)
                        .set(SW, respApdu.getSW());
            debugOut("verification... ok!");
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }
    }

    private byte[] getPublicKeyRSA(byte[] objName) throws CardException, KalkanException {
        debugOut("Get RAW RSA public key");

        // Sized for a 256-byte modulus; only those 256 bytes are kept from the reply.
        byte pubKey[] = new byte[256];

        // On T=0 the command uses P2 5 and no expected length; otherwise Le 260 covers the 3-byte
        // header plus 256 key bytes.
        if (isT0()) {
            capdu = new CommandAPDU(0x80, 0x12, 0x25, 0x05, objName);
        } else {
            capdu = new CommandAPDU(0x80, 0x12, 0x25, 0x00, objName, 260);
        }
        respApdu = ch.transmit(capdu);

        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.INVALID_PUBKEY)
                    .set(SW, respApdu.getSW());
        // A reply with fewer than 259 data bytes makes this copy throw instead of returning a
        // short key.
        System.arraycopy(respApdu.getData(), 3, pubKey, 0, 256); // skip 3-byte header

        return pubKey;
    }

    private byte[] getPublicKeyGOST(byte[] objName) throws CardException, KalkanException {
        debugOut("Get RAW GOST public key");

        capdu = new CommandAPDU(0x80, 0x11, 0x21, 0x00, objName, 255);
        respApdu = ch.transmit(capdu);

        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.INVALID_PUBKEY)
                    .set(SW, respApdu.getSW());

        byte[] pubKey = respApdu.getData();

        // Reverses the byte order of each half on its own, e.g. data a b c d becomes b a d c; with
        // an odd length the last byte is left where it was.
        byte[] part = new byte[pubKey.length / 2];
        System.arraycopy(pubKey, 0, part, 0, part.length);
        part = ByteUtils.inverseCopyByte(part, 0, part.length);
        System.arraycopy(part, 0, pubKey, 0, part.length);
        System.arraycopy(pubKey, part.length, part, 0, part.length);
        part = ByteUtils.inverseCopyByte(part, 0, part.length);
        System.arraycopy(part, 0, pubKey, part.length, part.length);

        return pubKey;
    }

    @Override
    public byte[] getPublicKey(String algName, byte keyId)
            throws KalkanException {
        // An algName other than GOST, GOST512 or RSA leaves ret null, so the caller gets null
        // rather than an exception.
        byte[] ret = null;

        byte[] objName = getAliasAsByteArray(revAliases.get(keyId));

        try {
            if (algName.equals("GOST") || algName.equals("GOST512")) {
                ret = getPublicKeyGOST(objName);
            } else if (algName.equals("RSA")) {
                ret = getPublicKeyRSA(objName);
            }
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }

        return ret;
    }

    private byte[] signGOST(byte[] data, byte[] objName) throws CardException, KalkanException {
        debugOut("GOST signing");

        // The command data is the length-prefixed object name followed by the data with its whole
        // byte order reversed.
        byte forSign[] = new byte[objName.length + data.length];

        System.arraycopy(objName, 0, forSign, 0, objName.length);

        data = ByteUtils.inverseCopyByte(data, 0, data.length);
        System.arraycopy(data, 0, forSign, objName.length, data.length);

        capdu = new CommandAPDU(0x80, 0x14, 0x20, 0x00, forSign, 255);
        respApdu = ch.transmit(capdu);

        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.SIGN_FAILURE)
                    .set(SW, respApdu.getSW());

        byte[] sign = respApdu.getData();

        // The signature's halves are reversed one by one, the same way getPublicKeyGOST treats the
        // public key.
        byte[] part = new byte[sign.length / 2];
        System.arraycopy(sign, 0, part, 0, part.length);
        part = ByteUtils.inverseCopyByte(part, 0, part.length);
        System.arraycopy(part, 0, sign, 0, part.length);
        System.arraycopy(sign, part.length, part, 0, part.length);
        part = ByteUtils.inverseCopyByte(part, 0, part.length);
        System.arraycopy(part, 0, sign, part.length, part.length);

        return sign;
    }

    private byte[] signRSA(byte[] hash, byte[] objName) throws CardException, KalkanException {
        debugOut("RSA signing");

        // The block is built in the layout of a PKCS #1 v1.5 type-1 block: 00 01, a run of FF, one
        // zero byte, then the hash.
        byte forSign[] = new byte[256]; // for 2048 bits keys!
        byte part1[], part2[], objNameSgn[];

        forSign[0] = 0;
        forSign[1] = 1;
        // The loop stops one byte before the hash, leaving that byte zero as the separator; with a
        // 32-byte hash, bytes 2 to 222 are FF, byte 223 is zero and the hash fills 224 to 255.
        for (int i = 2; i < forSign.length - hash.length - 1; i++) {
            forSign[i] = (byte) 0xFF;
        }

        System.arraycopy(hash, 0, forSign, forSign.length - hash.length, hash.length);

        // On T=0 the 256-byte block is uploaded as 224 and 32 bytes; the 4-byte headers hold
        // 0x00E0 and 0x0020, matching each chunk's length, and 0 and 0x00E0, matching its start in
        // the block.
        if (isT0()) {
            part1 = new byte[228];
            part1[1] = (byte) 0xE0;
            System.arraycopy(forSign, 0, part1, 4, 224);
            capdu = new CommandAPDU(0x80, 0x14, 0x24, 0x00, part1);

            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException("Failed to send first part for signing", PCSCCode.SIGN_FAILURE).set(SW, respApdu.getSW());

            part2 = new byte[36];
            System.arraycopy(forSign, 224, part2, 4, 32);
            part2[1] = (byte) 0x20;
            part2[3] = (byte) 0xE0;
            capdu = new CommandAPDU(0x80, 0x14, 0x24, 0x00, part2);

            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException("Failed to send second part for signing", PCSCCode.SIGN_FAILURE).set(SW, respApdu.getSW());

            // After both chunks are accepted, this command names the key with two trailing bytes
            // 01 00 and signs the uploaded block; its reply is what the method returns.
            byte last[] = new byte[objName.length + 2];
            System.arraycopy(objName, 0, last, 0, objName.length);
            last[last.length - 2] = 1;

            capdu = new CommandAPDU(0x80, 0x14, 0x23, 0x24, last);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException("Failed to sign prepared data", PCSCCode.SIGN_FAILURE).set(SW, respApdu.getSW());

        } else {
            // Without T=0 one command carries the name, the bytes 01 00 and the full block, and
            // expects up to 258 reply bytes.
            objNameSgn = new byte[objName.length + 2 + forSign.length];
            objNameSgn[objName.length] = 1;

            System.arraycopy(objName, 0, objNameSgn, 0, objName.length);
            System.arraycopy(forSign, 0, objNameSgn, objName.length + 2, forSign.length);

            capdu = new CommandAPDU(0x80, 0x14, 0x23, 0x24, objNameSgn, 258);
            respApdu = ch.transmit(capdu);

            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.SIGN_FAILURE)
                        .set(SW, respApdu.getSW());
        }

        return respApdu.getData();
    }

    @Override
    public byte[] sign(String algName, byte[] data, byte keyId)
            throws KalkanException {
        byte[] ret = null;

        // The object name is resolved before the algorithm check, so an unknown algName still
        // looks up keyId and then returns null.
        byte[] objName = getAliasAsByteArray(revAliases.get(keyId));

        try {
            if (algName.equals("GOST") || algName.equals("GOST512")) {
                ret = signGOST(data, objName);
            } else if (algName.equals("RSA")) {
                ret = signRSA(data, objName);
            }
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }
        return ret;
    }

    private void genKeyPairRSA(byte[] objName) throws KalkanException, CardException {
        debugOut("RSA key pair generation");

        // T=0 sends P2 5 and no expected length; other protocols send P2 0 and Le 257.
        int p2 = isT0() ? 5 : 0;
        int ne = isT0() ? 0 : 257;

        // Command data is the three bytes 08 00 08 followed by the length-prefixed object name.
        byte forKG[] = new byte[objName.length + 3];
        forKG[0] = 8;
        forKG[2] = 8;
        System.arraycopy(objName, 0, forKG, 3, objName.length);
        capdu = new CommandAPDU(0x80, 0x11, 0x23, p2, forKG, ne);
        respApdu = ch.transmit(capdu);

        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.GENKEYPAIR_FAILURE)
                    .set(SW, respApdu.getSW());
    }

    private void genKeyPairGOST(byte[] objName, String algName) throws KalkanException, CardException {
        debugOut(algName + " key pair generation");

        byte forKG[] = new byte[objName.length + 1];
        // The type byte is 1 for "GOST" and 12 for every other name that reaches here, GOST512
        // included; getKey maps these same values, read back as 0x01 and 0x0C, to its key classes.
        if ("GOST".equals(algName)) {
            forKG[0] = 1;
        } else {
            forKG[0] = 12;
        }
        System.arraycopy(objName, 0, forKG, 1, objName.length);
        capdu = new CommandAPDU(0x80, 0x11, 0x20, 0x00, forKG);
        respApdu = ch.transmit(capdu);

        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.GENKEYPAIR_FAILURE)
                    .set(SW, respApdu.getSW());
    }

    @Override
    public byte generateKeyPair(String algName, String alias, boolean isXch,
                                int keyLength) throws KalkanException {
        // The PIN is verified again before each generation, so this works even when the
        // constructor got a null PIN, as long as pin is set.
        verifyPin(pin);

        // getAliases rereads the card, so the duplicate check sees objects created or deleted
        // since the last read; it runs before the algorithm check.
        if (getAliases().containsKey(alias)) {
            throw new KalkanException(alias + " already exists!",
                    PCSCCode.GENKEYPAIR_FAILURE);
        }

        byte[] objName = getAliasAsByteArray(alias);

        try {
            if (algName.equals("GOST") || algName.equals("GOST512")) {
                genKeyPairGOST(objName, algName);
            } else if (algName.equals("RSA")) {
                genKeyPairRSA(objName);
            } else {
                throw new KalkanException(PCSCCode.UNKNOWN_ALGORITHM);
            }
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }

        // A second refresh finds the index the card gave the new object; if the alias is missing,
        // unboxing the null Byte throws NullPointerException.
        return getAliases().get(alias);
    }

    @Override
    public void setCertificate(String alias, byte[] certificate) throws KalkanException {
        byte[] objName = getAliasAsByteArray(alias);

        try {
            ByteArrayOutputStream gzbaos = new ByteArrayOutputStream();
            // The gzip stream must be closed before toByteArray, since closing writes the trailer
            // that getCertificate needs to decompress.
            GZIPOutputStream gzout = new GZIPOutputStream(gzbaos);
            gzout.write(certificate);
            gzout.close();
            gzbaos.close();
            debugOut("Certificate has been GZipped");

            byte[] gzcer = gzbaos.toByteArray();
            // The limit applies to the compressed size; the exception carries the limit and both
            // sizes.
            if (gzcer.length > MAX_GZCERT_SIZE) {
                throw new KalkanException(PCSCCode.LARGE_GZCERT)
                        .set("MaxGZCertSize", MAX_GZCERT_SIZE)
                        .set("CertSize", certificate.length)
                        .set("GZCertSize", gzcer.length);
            }

            short certSize = (short) gzcer.length;
            debugOut("was: " + certificate.length + "; now: " + certSize);

            if (isT0()) {
                writeT0Certificate(gzcer, objName, certSize);
            } else {
                // Command data is a 2-byte size, the object name, then the compressed certificate.
                byte forCert[] = new byte[2 + objName.length + gzcer.length];

                // ByteBuffer is big-endian by default, so a 1500-byte certificate gives the bytes
                // 05 DC; clear() moves the position back to 0 so get reads the two bytes just
                // written.
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.putShort(certSize);
                bb.clear();
                bb.get(forCert, 0, 2);

                System.arraycopy(objName, 0, forCert, 2, objName.length);
                System.arraycopy(gzcer, 0, forCert, (objName.length + 2), gzcer.length);

                capdu = new CommandAPDU(0x80, 0x12, 0x27, 0x00, forCert);
                respApdu = ch.transmit(capdu);

                if (respApdu.getSW() != 0x9000)
                    throw new KalkanException(PCSCCode.SETCERT_FAILURE)
                            .set(SW, respApdu.getSW());
            }

        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        } catch (IOException ioe) {
            throw new KalkanException(ioe, PCSCCode.IOEXCEPTION);
        }
    }

    @Override
    public byte[] getCertificate(String alias) throws KalkanException {
        byte[] ret = null;
        byte[] objName = getAliasAsByteArray(alias);

        try {
            byte[] gzcert;
            if (isT0()) {
                gzcert = readT0Certificate(objName);
            } else {
                // Asks for up to 4096 bytes in one reply.
                capdu = new CommandAPDU(0x80, 0x12, 0x28, 0x00, objName, 4096);
                respApdu = ch.transmit(capdu);
                // getData leaves out the two status bytes, so the buffer holds the stored bytes only.
                gzcert = respApdu.getData();
            }

            ByteArrayOutputStream ungzbaos = new ByteArrayOutputStream();
            ByteArrayInputStream gzbais = new ByteArrayInputStream(gzcert);
            try {
                debugOut("UnGZipping certificate");
                GZIPInputStream gzin = new GZIPInputStream(gzbais);
                // Decompresses one byte at a time into ungzbaos until read returns -1.
                for (int c = gzin.read(); c != -1; c = gzin.read())
                    ungzbaos.write(c);
                gzin.close();
                gzbais.close();
                ungzbaos.close();

                ret = ungzbaos.toByteArray();
                debugOut("cert: " + ret.length);
            } catch (IOException ioe) {
                // If decompression fails, the raw bytes are returned as they were stored.
                ret = gzcert;
            }
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }
        return ret;
    }

    @Override
    public Map<String, Byte> getAliases() throws KalkanException {
        try {
            // The first command returns the object count as a big-endian short in the first two
            // data bytes.
            capdu = new CommandAPDU(0x80, 0x12, 0x22, 0x00, 0x100);
            respApdu = ch.transmit(capdu);

            // New maps are filled from the card's current objects, so deleted entries drop out
            // and a map handed out earlier stays as it was.
            aliases = new LinkedHashMap<String, Byte>();
            revAliases = new LinkedHashMap<Byte, String>();
            ByteBuffer bb = ByteBuffer.allocate(2);
            // The 2-byte buffer takes the whole reply, so a reply longer than two bytes throws
            // BufferOverflowException.
            bb.put(respApdu.getData());
            int c = bb.getShort(0);
            for (short i = 0; i < c; i++) {
                bb.clear();
                // The index is written big-endian at position 0 and read back as two bytes to form
                // the data of the per-object query, which asks for up to 50 name bytes.
                bb.putShort(0, i);

                byte[] b = new byte[2];
                bb.get(b);
                capdu = new CommandAPDU(0x80, 0x12, 0x21, 0x00, b, 50);
                respApdu = ch.transmit(capdu);

                byte objNameRaw[] = respApdu.getData();
                // The name ends at the first zero byte; since each byte becomes two hex characters
                // the hex is cut at nullPos * 2, so 41 42 00 00 yields "4142".
                int nullPos = ByteUtils.indexOf(respApdu.getData(), new byte[]{0}, 0);

                if (nullPos == 0 || nullPos == -1) {
                    // Indexes are cast to byte, so from 256 objects on, index i shares a key with
                    // i - 256 and the later entry overwrites the earlier one.
                    aliases.put(Hex.encodeStr(objNameRaw), (byte) i);
                    revAliases.put((byte) i, Hex.encodeStr(objNameRaw));
                } else {
                    aliases.put(Hex.encodeStr(objNameRaw).substring(0, nullPos * 2), (byte) i);
                    revAliases.put((byte) i, Hex.encodeStr(objNameRaw).substring(0, nullPos * 2));
                }
            }
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }
        return aliases;
    }

    @Override
    public PrivateKey getKey(String alias) throws KalkanException {
        verifyPin(pin);

        try {
            byte[] objName = getAliasAsByteArray(alias);
            // Name plus two zero bytes; the last byte selects which key kind the check command
            // asks about, first with 0 and then, below, with 3.
            byte[] objNameChk = new byte[objName.length + 2];
            byte keyIdentifier;

            System.arraycopy(objName, 0, objNameChk, 0, objName.length);

            // === GOST ===
            capdu = new CommandAPDU(0x80, 0x12, 0x24, 0x00, objNameChk);
            respApdu = ch.transmit(capdu);
            // A 9000 reply means a GOST key exists, and obtainKeyIdentifier, sent with the same
            // buffer, returns the type byte that picks the key class.
            if (respApdu.getSW() == 0x9000) {
                keyIdentifier = obtainKeyIdentifier(objNameChk)[0];
                switch (keyIdentifier) {
                    case 0x01:
                        // The index comes from the aliases map as last filled by getAliases, not
                        // from the card reply.
                        return new AKGOST34310PrivateKey(this, aliases.get(alias));
                    case 0x0C:
                        return new AKGOST3410_2015PrivateKey(this, aliases.get(alias));
                    default:
                        throw new KalkanException(PCSCCode.INVALID_PRIVKEY);
                }
            }

            // === RSA ===
            objNameChk[objNameChk.length - 1] = 3;
            capdu = new CommandAPDU(0x80, 0x12, 0x24, 0x00, objNameChk);
            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.INVALID_PRIVKEY)
                        .set(SW, respApdu.getSW());
            return new AKRSAPrivateKey(this, aliases.get(alias));
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }
    }

    @Override
    public byte[] getRandom(int lc) {
        return null;
    }

    private void debugOut(String s) {
        // Every message goes to standard output with a class prefix, with no level or switch.
        System.out.println("[EToken5110]> " + s);
    }

    @Override
    public void deleteEntry(String alias) throws KalkanException {
        debugOut("Deleting " + alias);
        try {
            byte[] objName = getAliasAsByteArray(alias);

            capdu = new CommandAPDU(0x80, 0x12, 0x23, 0x00, objName);
            respApdu = ch.transmit(capdu);

            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.DELETE_FAILURE).set(SW, respApdu.getSW());
        } catch (CardException ce) {
            throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
        }
    }

    public void formatAndResetPwd() throws KalkanException {
        debugOut("format eToken5110");
        try {
            // A 5-byte case 2 APDU, class 80, INS 12, P1 26, P2 00, Le 00, where Le 00 means up to
            // 256 reply bytes.
            byte[] cmd = new byte[]{(byte) 0x80, 0x12, 0x26, 0x00, 0x00};

            // This local respApdu hides the field, so the inherited respApdu keeps the previous
            // command's reply.
            ResponseAPDU respApdu = ch.transmit(new CommandAPDU(cmd));

            // A failed format is reported with the DELETE_FAILURE code.
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.DELETE_FAILURE).set(SW, respApdu.getSW());
        } catch (CardException ce) {
            throw new KalkanException(PCSCCode.CARD_EXCEPTION);
        }
    }

    /**
     * @param objName
     * @return Key identifier ("01" for GOST 34.310, "0c" for GOST 34.10-2015)
     * @throws CardException
     * @throws KalkanException
     */
    private byte[] obtainKeyIdentifier(byte[] objName) throws CardException, KalkanException {
        // The card is asked for a single byte; getKey uses only the first byte of the reply.
        capdu = new CommandAPDU(0x80, 0x11, 0x22, 0x00, objName, 1);
        respApdu = ch.transmit(capdu);

        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.INVALID_DATA)
                    .set(SW, respApdu.getSW());

        return respApdu.getData();
    }

    private static byte[] getAliasAsByteArray(String alias) {
        // Hex alias "4142" becomes 00 02 41 42: a zero byte, the decoded length, then the decoded
        // bytes. The length goes into one byte, so decoded lengths above 255 wrap.
        byte[] b = Hex.decode(alias);
        byte[] ret = new byte[b.length + 2];
        ret[0] = 0x00;
        ret[1] = (byte) b.length;
        System.arraycopy(b, 0, ret, 2, b.length);

        return ret;
    }

    /**
     * This function implements change PIN code method for this type of token
     *
     * @param type   - not used
     * @param newPin new pin which will be set via this command
     * @throws KalkanException - in case any problem occured
     */
    @Override
    public void changePin(byte type, String newPin) throws KalkanException {
        int pinl = newPin.getBytes().length;
        // The new PIN's byte length is capped at 10; the current PIN's length is not checked.
        if (pinl > 10) {
            throw new KalkanException(PCSCCode.INVALID_PIN_VALUE).set("MaxLength", 10);
        }
        // Layout is old length, new length, old PIN, new PIN, so old "1234" and new "5678" give 04
        // 04 31 32 33 34 35 36 37 38.
        byte[] data = new byte[2 + this.pin.length() + newPin.length()];
        System.arraycopy(this.pin.getBytes(), 0, data, 2, this.pin.length());
        System.arraycopy(newPin.getBytes(), 0, data, 2 + this.pin.length(), pinl);
        data[0] = (byte) this.pin.length(); //old pin length
        data[1] = (byte) newPin.length(); //new pin length

        capdu = new CommandAPDU(0x80, 0x10, 0x20, 0x00, data);
        try {
            respApdu = ch.transmit(capdu);
        } catch (CardException e) {
            throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
        }

        if (respApdu.getSW() != 0x9000)
            throw new KalkanException(PCSCCode.CHANGEPIN_FAILURE).set(SW, respApdu.getSW());
    }

    protected void writeT0Certificate(byte[] cert, byte[] objName, short size) throws CardException, KalkanException {
        ByteBuffer bb = ByteBuffer.allocate(2);

        ByteBuffer sizeBuffer = ByteBuffer.allocate(2);
        sizeBuffer.putShort(size);

        short offset = 0;

        // Loops while offset is below size, so a size of zero sends no command.
        while (offset <= size - 1) {
            byte[] data = null;


            bb.clear();
            bb.putShort(offset);

            // Each chunk holds the 2-byte total size, the object name, the 2-byte big-endian
            // offset, one fragment-length byte, then the bytes. Full chunks carry 224 bytes, so
            // 500 bytes go out as 224 at offset 0, 224 at offset 224 and 52 at offset 448.
            if ((offset + 224) <= size) {
                data = new byte[objName.length + 229];
                sizeBuffer.clear();
                sizeBuffer.get(data, 0, 2);

                System.arraycopy(objName, 0, data, 2, objName.length);
                bb.clear();
                bb.get(data, objName.length + 2, 2);
                // data.length - 224 - 1 equals objName.length + 4, the byte after the offset.
                data[data.length - 224 - 1] = (byte) 0xE0; // fragment size
                System.arraycopy(cert, offset, data, objName.length + 5, 224);
                offset += 224;
            } else {
                data = new byte[(size - offset) + objName.length + 5];
                sizeBuffer.clear();
                sizeBuffer.get(data, 0, 2);

                System.arraycopy(objName, 0, data, 2, objName.length);
                bb.clear();
                bb.get(data, objName.length + 2, 2);
                // The fragment length goes in one byte; the last chunk is always under 224 bytes,
                // so it fits.
                data[data.length - (size - offset) - 1] = (byte) (size - offset); // fragment size
                System.arraycopy(cert, offset, data, objName.length + 5, (size - offset));
                offset = size;
            }
            capdu = new CommandAPDU(0x80, 0x12, 0x27, 0x05, data);
            respApdu = ch.transmit(capdu);

            if (respApdu.getSW() != 0x9000)
                throw new KalkanException("Failed to write certificate", PCSCCode.WRITE_BINARY);
        }
    }

    protected byte[] readT0Certificate(byte[] objName) throws CardException, KalkanException {
        // The first query sends the name with a zero offset and asks only for the stored size,
        // read from the first two reply bytes.
        byte sizeData[] = new byte[objName.length + 2];
        System.arraycopy(objName, 0, sizeData, 0, objName.length);
        capdu = new CommandAPDU(0x80, 0x12, 0x28, 0x05, sizeData);
        respApdu = ch.transmit(capdu);

        if (respApdu.getSW() != 0x9000)
            throw new KalkanException("Failed to get cert size", PCSCCode.READ_BINARY);

        ByteBuffer sizeBuffer = ByteBuffer.allocate(2);
        sizeBuffer.put(respApdu.getData(), 0, 2);
        sizeBuffer.clear();
        short size = sizeBuffer.getShort();


        // The buffer is sized from the card's value, which getShort reads as a signed short.
        byte[] ret = new byte[size];
        ByteBuffer bb = ByteBuffer.allocate(2);

        short offset = 0;
        // Each request is the name, a 2-byte offset and a fragment length of 224 or the remainder;
        // bb starts as zeros, so the first request asks from offset 0.
        byte[] part = new byte[objName.length + 3];

        while (offset < size) {
            System.arraycopy(objName, 0, part, 0, objName.length);
            bb.clear();
            bb.get(part, objName.length, 2);

            if ((offset + 224) <= size) {
                part[part.length - 1] = (byte) 0xE0; // fragment size
            } else {
                part[part.length - 1] = (byte) (size - offset);
            }
            capdu = new CommandAPDU(0x80, 0x12, 0x28, 0x05, part);
            respApdu = ch.transmit(capdu);

            if (respApdu.getSW() != 0x9000)
                throw new KalkanException("Failed to read certificate", PCSCCode.READ_BINARY)
                        .set(SW, respApdu.getSW());

            byte[] data = respApdu.getData();
            if (data != null) {
                int len = data.length;
                // The offset grows by the number of bytes received, not the number requested, and
                // the new offset is written into bb for the next request.
                System.arraycopy(data, 0, ret, offset, len);
                offset += len;

                bb.clear();
                bb.putShort(offset);
            }
        }

        return ret;
    }

    private boolean isT0() {
        // The protocol string of the connected card decides which command variants the other
        // methods send.
        return "T=0".equals(sc.getProtocol());
    }
}
