package kz.gov.quaberex.kalkan.stubs;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.crypto.Cipher;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import kz.gov.quaberex.kalkan.asn1.cryptopro.ECGOST3410NamedCurves;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

/**
 * Stand-in for an eToken 5110, for the {@code EToken5110} driver, because no token is at hand.
 * Holds named objects (name given as 00, length, bytes): a key pair (GOST 34.310 = type 01,
 * GOST 34.10-2015 512 = type 0C, RSA 2048 = type 03) and a certificate. Answers the driver's
 * proprietary APDUs (class 80): token info, PIN check (63Cx, then 6983) and change, object
 * count and names, key generation, public keys, GOST signing, RSA signing of the padded block
 * (whole under T=1, uploaded in parts under T=0), certificate write and read (whole under T=1,
 * in fragments with P2 = 05 under T=0), key type probes, delete and format (empties the token,
 * PIN back to 1111). Generation, signing, certificate writes and deletes need a verified PIN.
 */
final class EToken5110StandIn extends PcscStandIn.Applet {
    private static final byte[] AID = {(byte) 0xA0, 0x00, 0x67, 0x61, 0x6D, 0x6D, 0x61, 0x74, 0x65, 0x63, 0x68, 0x67, 0x00};
    private static final byte[] PIN = "1111".getBytes(StandardCharsets.US_ASCII);
    private final byte[] serial = new byte[8];
    private final List<Obj> objects = new ArrayList<>();
    private final byte[] block = new byte[256];

    private static final class Obj {
        final byte[] name;
        int type;
        AsymmetricCipherKeyPair gost;
        KeyPair rsa;
        byte[] cert;

        Obj(byte[] name) {
            this.name = name;
        }
    }

    EToken5110StandIn() {
        super(PIN);
        PcscStandIn.RNG.nextBytes(serial);
    }

    private static boolean t0() {
        return "T=0".equals(System.getProperty("standin.etoken.protocol"));
    }

    @Override
    String atr() {
        return t0() ? "3b7f96000080318065b0844150f6120ffe829000" : "3bd5180081313a7d8073c8211030";
    }

    @Override
    String[] protocols() {
        return new String[]{t0() ? "T=0" : "T=1"};
    }

    @Override
    ResponseAPDU process(CommandAPDU c) {
        byte[] d = c.getData();
        if (c.getCLA() == 0)
            return c.getINS() == 0xA4 && c.getP1() == 4 && Arrays.equals(d, AID) ? ok() : sw(0x6A82);
        int cmd = c.getINS() << 8 | c.getP1();
        switch (cmd) {
            case 0x1520:
                return ok();
            case 0x1521:
                return ok(cat(new byte[]{1, 0, 0x51, 0x10, 0, 0x0C, 0, 0, 0}, serial, new byte[8]));
            case 0x1021:
                return verify(d);
            case 0x1020:
                return setPin(Arrays.copyOfRange(d, 2, 2 + d[0]), Arrays.copyOfRange(d, 2 + d[0], 2 + d[0] + d[1]));
            case 0x1222:
                return ok(new byte[]{(byte) (objects.size() >> 8), (byte) objects.size()});
            case 0x1221:
                int i = (d[0] & 0xFF) << 8 | d[1] & 0xFF;
                return i < objects.size() ? ok(cat(objects.get(i).name, new byte[1])) : sw(0x6A83);
            case 0x1226:
                objects.clear();
                resetPin(PIN);
                return ok();
            case 0x1424:
                int len = (d[0] & 0xFF) << 8 | d[1] & 0xFF, off = (d[2] & 0xFF) << 8 | d[3] & 0xFF;
                System.arraycopy(d, 4, block, off, len);
                return ok();
            default:
                return object(c, cmd, d);
        }
    }

    /** Commands on one object, named at the start of the data (after a 2-byte size for 12 27). */
    private ResponseAPDU object(CommandAPDU c, int cmd, byte[] d) {
        int at = cmd == 0x1227 ? 2 : cmd == 0x1123 ? 3 : cmd == 0x1120 ? 1 : 0;
        byte[] name = Arrays.copyOfRange(d, at + 2, at + 2 + d[at + 1]);
        byte[] rest = Arrays.copyOfRange(d, at + 2 + name.length, d.length);
        Obj o = objects.stream().filter(x -> Arrays.equals(x.name, name)).findFirst().orElse(null);
        boolean key = cmd == 0x1120 || cmd == 0x1123;
        if ((key || cmd == 0x1227 || cmd == 0x1223 || cmd == 0x1420 || cmd == 0x1423) && !verified)
            return sw(0x6982);
        if (key && o != null)
            return sw(0x6A89);
        if (key || cmd == 0x1227 && o == null)
            objects.add(o = new Obj(name));
        if (o == null)
            return sw(0x6A88);
        switch (cmd) {
            case 0x1120:
                o.type = d[0];
                o.gost = gost(d[0] == 1 ? ECGOST3410NamedCurves.getByOID(KNCAObjectIdentifiers.gost34310_2004_PKIGOVKZ_A)
                        : ECGOST3410NamedCurves.getByName("Gost3410-2015-512-ParamSetA"));
                return ok();
            case 0x1123:
                o.type = 3;
                o.rsa = rsa();
                return ok();
            case 0x1121:
                return o.gost != null ? ok(gostPublic(o.gost)) : sw(0x6A88);
            case 0x1225:
                return o.rsa != null ? ok(cat(new byte[]{3, 1, 0},
                        fixed(((RSAPublicKey) o.rsa.getPublic()).getModulus(), 256))) : sw(0x6A88);
            case 0x1420:
                return o.gost != null ? ok(gostSign(o.gost, rest)) : sw(0x6A88);
            case 0x1423:
                if (o.rsa == null)
                    return sw(0x6A88);
                return ok(rsaRaw(o.rsa, rest.length > 2 ? Arrays.copyOfRange(rest, 2, rest.length) : block));
            case 0x1224:
                return rest[1] == 0 && o.gost != null || rest[1] == 3 && o.rsa != null ? ok() : sw(0x6A88);
            case 0x1122:
                return o.gost != null ? ok(new byte[]{(byte) o.type}) : sw(0x6A88);
            case 0x1223:
                objects.remove(o);
                return ok();
            case 0x1227:
                int size = (d[0] & 0xFF) << 8 | d[1] & 0xFF;
                if (c.getP2() != 5) {
                    o.cert = rest;
                    return rest.length == size ? ok() : sw(0x6700);
                }
                int off = (rest[0] & 0xFF) << 8 | rest[1] & 0xFF;
                if (off == 0 || o.cert == null || o.cert.length != size)
                    o.cert = new byte[size];
                System.arraycopy(rest, 3, o.cert, off, rest[2] & 0xFF);
                return ok();
            case 0x1228:
                if (o.cert == null)
                    return sw(0x6A88);
                if (c.getP2() != 5)
                    return ok(o.cert);
                if (rest.length == 2)
                    return ok(new byte[]{(byte) (o.cert.length >> 8), (byte) o.cert.length});
                int from = (rest[0] & 0xFF) << 8 | rest[1] & 0xFF;
                return ok(Arrays.copyOfRange(o.cert, from, Math.min(o.cert.length, from + (rest[2] & 0xFF))));
            default:
                return sw(0x6D00);
        }
    }

    private static byte[] rsaRaw(KeyPair k, byte[] block) {
        try {
            Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, k.getPrivate());
            return cipher.doFinal(block);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
