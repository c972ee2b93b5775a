/*
 * Holds a name-keyed table of elliptic-curve domain parameters and parameter-set identifiers,
 * filled by define when the class initialises and only read afterwards. getByName and getOID look
 * up by name, and getName scans the table for an identifier. getByOID uses getName to serve the
 * two parameter sets held here and hands any other identifier to the library's class of the same
 * name. A lookup that matches nothing returns null.
 */
package kz.gov.quaberex.kalkan.asn1.cryptopro;

import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.crypto.params.ECDomainParameters;
import org.bouncycastle.math.ec.ECCurve;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;

/**
 * Named curves of GOST 34.10-2015: the parameter sets A of 256 and 512 bits. An identifier that
 * is not held here is looked up in the library's GOST 34.10-2001 table.
 */
public class ECGOST3410NamedCurves {
    /**
     * Both maps are keyed by the same curve names and are written only from the static block,
     * through define.
     */
    private static final Map<String, ECDomainParameters> params = new HashMap<String, ECDomainParameters>();
    private static final Map<String, DERObjectIdentifier> objIds = new HashMap<String, DERObjectIdentifier>();

    static {
        // Arguments in order: name, identifier, p, a, b, order n, cofactor h, then the generator's
        // x and y; every value except h is hexadecimal.
        define("Gost3410-2015-256-ParamSetA", KNCAObjectIdentifiers.gost3410_2015_256_ParamSetA,
                "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffd97",
                "c2173f1513981673af4892c23035a27ce25e2013bf95aa33b22c656f277e7335",
                "295f9bae7428ed9ccc20e7c359a9d41a22fccd9108e17bf7ba9337a6f8ae9513",
                "400000000000000000000000000000000fd8cddfc87b6635c115af556c360c67", 4,
                "91e38443a5e82c0d880923425712b2bb658b9196932e02c78b2582fe742daa28",
                "32879423ab1a0375895786c4bb46e9565fde0b5344766740af268adb32322e5c");
        define("Gost3410-2015-512-ParamSetA", KNCAObjectIdentifiers.gost3410_2015_512_ParamSetA,
                "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffdc7",
                "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffdc4",
                "e8c2505dedfc86ddc1bd0b2b6667f1da34b82574761cb0e879bd081cfd0b6265ee3cb090f30d27614cb4574010da90dd862ef9d4ebee4761503190785a71c760",
                "ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff27e69532f48d89116ff22b8d4e0560609b4b38abfad2b85dcacdb1411f10b275", 1,
                "3",
                "7503cfe87a836ae3a61b8816e25450e6ce5e1c93acf1abc1778064fdcbefa921df1626be4fd036e93d75e6a50e3a41e98028fe5fc235f5b889a589cb5215f2a4");
    }

    /**
     * Builds the curve y^2 = x^3 + ax + b over the prime field p and stores its generator, order
     * and cofactor under name, with oid under the same name. A second define with the same name
     * would replace both entries.
     */
    private static void define(String name, DERObjectIdentifier oid, String p, String a, String b,
            String n, int h, String x, String y) {
        ECCurve.Fp curve = new ECCurve.Fp(new BigInteger(p, 16), new BigInteger(a, 16), new BigInteger(b, 16));
        // The false flag builds the generator from the given x and y without point compression.
        params.put(name, new ECDomainParameters(curve,
                curve.createPoint(new BigInteger(x, 16), new BigInteger(y, 16), false),
                new BigInteger(n, 16), BigInteger.valueOf(h)));
        objIds.put(name, oid);
    }

    /**
     * Returns the domain parameters of a curve name, or null.
     */
    public static ECDomainParameters getByName(String name) {
        return params.get(name);
    }

    /**
     * Returns the domain parameters of a parameter-set identifier, or null.
     */
    public static ECDomainParameters getByOID(DERObjectIdentifier oid) {
        String name = getName(oid);
        // Identifiers held here are served first; any other identifier, such as a GOST 34.10-2001
        // set, goes to the library, whose answer may itself be null.
        return name != null ? params.get(name)
                : org.bouncycastle.asn1.cryptopro.ECGOST3410NamedCurves.getByOID(oid);
    }

    /**
     * Returns null for a name not defined here.
     */
    public static DERObjectIdentifier getOID(String name) {
        return objIds.get(name);
    }

    /**
     * Returns the curve name of a GOST 34.10-2015 parameter-set identifier, or null.
     */
    public static String getName(DERObjectIdentifier oid) {
        // Linear scan over the two entries, comparing with the identifier's equals, so a
        // separately built identifier with the same dotted value still matches.
        for (Map.Entry<String, DERObjectIdentifier> e : objIds.entrySet()) {
            if (e.getValue().equals(oid))
                return e.getKey();
        }
        return null;
    }
}
