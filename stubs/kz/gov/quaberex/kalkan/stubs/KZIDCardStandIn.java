package kz.gov.quaberex.kalkan.stubs;

import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.Signature;
import java.security.interfaces.RSAPublicKey;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import org.bouncycastle.crypto.AsymmetricCipherKeyPair;

import kz.gov.quaberex.kalkan.asn1.cryptopro.ECGOST3410NamedCurves;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

/**
 * Stand-in for a KZ ID card (a card of 2020: key references are SDO numbers, a reference with
 * bit 7 set is refused with 6A80), for the {@code KZIDCard} driver, because no card is at hand.
 * Answers its APDUs: SELECT (MF, DF, EF, application), GET DATA (card id, public keys), VERIFY
 * with a retry counter (63Cx, then 6983), MSE SET, PSO signature (GOST 34.10-2015 512),
 * INTERNAL AUTHENTICATE (RSA, PKCS#1 type 1 padding of the data sent), GENERATE KEY PAIR
 * (in the SDO directory 0101: GOST 01-02, RSA 2048 SDO 07-0A), READ/UPDATE BINARY
 * (certificate files 0801/0101 and 0801/0102, IIN file 0301, DG11 by short file id 0B of the
 * application) and GET CHALLENGE.
 * Keys, signing and file writes need a verified PIN (1111).
 */
final class KZIDCardStandIn extends PcscStandIn.Applet {
    static final String IIN = "880415300123";
    static final String[] NAME = {"ТЕСТОВ", "ТЕСТОВИЧ", "ТЕСТ"};
    private final byte[] id = new byte[9];
    private final Map<String, byte[]> files = new HashMap<>();
    private final Map<Integer, AsymmetricCipherKeyPair> gost = new HashMap<>();
    private final Map<Integer, KeyPair> rsa = new HashMap<>();
    private String df = "";
    private String ef;
    private boolean app;
    private int template;
    private int ref;

    KZIDCardStandIn() {
        super("11110000".getBytes(StandardCharsets.US_ASCII));
        PcscStandIn.RNG.nextBytes(id);
        files.put("0301", IIN.getBytes(StandardCharsets.US_ASCII));
        files.put("0801/0101", new byte[2 + 2048]);
        files.put("0801/0102", new byte[2 + 2048]);
        byte[][] v = new byte[3][];
        for (int i = 0; i < 3; i++)
            v[i] = NAME[i].getBytes(StandardCharsets.UTF_8);
        byte[] names = cat(tlv(0x5F0E, v[0]), tlv(0x5F0F, v[1]), tlv(0x5F0F, v[2]));
        byte[] body = cat(Hex.decode("5C045F0E5F2BA0"), new byte[]{(byte) names.length}, names);
        files.put("DG11", cat(new byte[]{0x6B, (byte) body.length}, body));
    }

    private static byte[] tlv(int tag, byte[] v) {
        return cat(new byte[]{(byte) (tag >> 8), (byte) tag, (byte) v.length}, v);
    }

    @Override
    String atr() {
        return "3bfa1800ff8031fe450031807394410000900090";
    }

    @Override
    String[] protocols() {
        return new String[]{"T=0", "T=1"};
    }

    @Override
    ResponseAPDU process(CommandAPDU c) {
        byte[] d = c.getData();
        int p1p2 = c.getP1() << 8 | c.getP2();
        switch (c.getINS()) {
            case 0xA4:
                return select(c.getP1(), Hex.encodeStr(d));
            case 0xCA:
                return p1p2 == 0xDF01 ? ok(id) : sw(0x6A88);
            case 0x84:
                byte[] r = new byte[c.getNe()];
                PcscStandIn.RNG.nextBytes(r);
                return ok(r);
            case 0x20:
                return p1p2 == 2 ? verify(d) : sw(0x6A86);
            case 0xCB:
                return publicKey(d[3] & 0xFF, d[4]);
            case 0x22:
                template = c.getP2();
                ref = d[5];
                return validRef(template, ref) ? ok() : sw(0x6A80);
            case 0x46:
                return generate(d[0] & 0xFF, d[4]);
            case 0x2A:
                if (!verified)
                    return sw(0x6982);
                return p1p2 == 0x9E9A && template == 0xB6 && gost.containsKey(ref)
                        ? ok(gostSign(gost.get(ref), d)) : sw(0x6A88);
            case 0x88:
                if (!verified)
                    return sw(0x6982);
                return template == 0xA4 && rsa.containsKey(ref) ? ok(rsaSign(rsa.get(ref), d)) : sw(0x6A88);
            case 0xB0:
            case 0xD6:
                return binary(c, d);
            default:
                return sw(0x6D00);
        }
    }

    private ResponseAPDU select(int p1, String fid) {
        if (p1 == 0 && fid.equals("3f00")) {
            df = "";
            ef = null;
            app = false;
        } else if (p1 == 1 && df.isEmpty() && (fid.equals("0101") || fid.equals("0801"))) {
            df = fid;
            ef = null;
        } else if (p1 == 2 && files.containsKey(df.isEmpty() ? fid : df + "/" + fid)) {
            ef = df.isEmpty() ? fid : df + "/" + fid;
        } else if (p1 == 4 && fid.equals("a0000002471001")) {
            app = true;
            ef = null;
        } else {
            return sw(0x6A82);
        }
        return ok();
    }

    private static boolean validRef(int template, int ref) {
        return template == 0xB6 ? ref == 1 || ref == 2 : ref >= 7 && ref <= 10;
    }

    private ResponseAPDU publicKey(int cls, int ref) {
        if (cls == 0xA2 && gost.containsKey(ref))
            return ok(cat(Hex.decode("7F4E81888401"), new byte[]{(byte) ref}, Hex.decode("8000868180"), gostPublic(gost.get(ref))));
        if (cls == 0xA0 && rsa.containsKey(ref)) {
            byte[] n = fixed(((RSAPublicKey) rsa.get(ref).getPublic()).getModulus(), 256);
            return ok(cat(Hex.decode("7F4982010A8401"), new byte[]{(byte) ref}, Hex.decode("80010281820100"), n));
        }
        return sw(0x6A88);
    }

    private ResponseAPDU generate(int template, int ref) {
        if (!verified)
            return sw(0x6982);
        if (!df.equals("0101"))
            return sw(0x6A88);
        if (!validRef(template, ref))
            return sw(0x6A80);
        if (template == 0xB6)
            gost.put(ref, gost(ECGOST3410NamedCurves.getByName("Gost3410-2015-512-ParamSetA")));
        else
            rsa.put(ref, rsa());
        return ok();
    }

    private static byte[] rsaSign(KeyPair k, byte[] data) {
        try {
            Signature s = Signature.getInstance("NONEwithRSA");
            s.initSign(k.getPrivate());
            s.update(data);
            return s.sign();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private ResponseAPDU binary(CommandAPDU c, byte[] d) {
        String name = ef;
        int off = c.getP1() << 8 | c.getP2();
        if ((c.getP1() & 0x80) != 0) {
            name = app && (c.getP1() & 0x1F) == 0x0B ? "DG11" : null;
            off = 0;
        }
        byte[] f = name == null ? null : files.get(name);
        if (f == null)
            return sw(0x6986);
        if (c.getINS() == 0xB0) {
            if (off > f.length)
                return sw(0x6B00);
            return ok(Arrays.copyOfRange(f, off, Math.min(f.length, off + c.getNe())));
        }
        if (!verified)
            return sw(0x6982);
        if (off + d.length > f.length)
            return sw(0x6A84);
        System.arraycopy(d, 0, f, off, d.length);
        return ok();
    }
}
