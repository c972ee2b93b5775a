package kz.gov.quaberex.kalkan.stubs;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.security.auth.x500.X500Principal;

import com.sun.net.httpserver.HttpServer;

import org.bouncycastle.asn1.DERNull;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.RespID;
import org.bouncycastle.ocsp.UnknownStatus;
import org.bouncycastle.x509.X509V3CertificateGenerator;

import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

/**
 * Stand-in for an OCSP responder, which these machines lack: HTTP on 127.0.0.1 (GET with the
 * base64 request URL-encoded in the path, and POST), answering {@code application/ocsp-response}
 * from a table of serial -> status (a serial not in it, or of another issuer, is unknown), echoing
 * the request's nonce. It holds its own GOST 2015-512 CA, issues end certificates whose OCSP
 * address points at it, and signs with a responder certificate of that CA (OCSP signing,
 * id-pkix-ocsp-nocheck), all through KALKAN with the library's generators. Its default is honest;
 * the public fields and {@link #newResponderCert} make the wrong answers that checkers must refuse.
 * Its main writes one response to a file, the input of {@code pcsc.Sample}.
 */
public class OcspResponder {

    /**
     * The signature under KALKAN's OID alias: the library's generators map only their own names to
     * an OID and take any other name as the OID itself, and ask the provider for it by that name.
     */
    public static final String SIG_ALG = KNCAObjectIdentifiers.gost3411_2015_with_gost3410_2015_512.getId();
    private static final String P = KalkanProvider.PROVIDER_NAME;

    static {
        if (Security.getProvider(P) == null)
            Security.addProvider(new KalkanProvider());
    }

    private final X500Principal caName;
    public final KeyPair caKeys = keyPair();
    public final X509Certificate caCert;
    /** serial -> status; null is good. */
    public final Map<BigInteger, CertificateStatus> table = new HashMap<>();
    /** Answered instead of the request's nonce when set. */
    public byte[] nonce;
    /** thisUpdate, in ms from the time of the answer. */
    public long thisUpdate;
    /** nextUpdate, in ms from the time of the answer; none when null. */
    public Long nextUpdate;
    private KeyPair responderKeys;
    private X509Certificate responderCert;
    private HttpServer server;
    private int lastSerial = 100;

    public OcspResponder() throws Exception {
        this("CN=Stand-in CA,O=Stand-in,C=KZ");
    }

    /** A responder of its own CA of that name. */
    public OcspResponder(String caName) throws Exception {
        this.caName = new X500Principal(caName);
        caCert = caCert();
        newResponderCert(true, true);
    }

    /** Signs its answers with the other responder's certificate and key. */
    public void signAs(OcspResponder other) {
        responderKeys = other.responderKeys;
        responderCert = other.responderCert;
    }

    /** Gives the responder a new certificate, from its CA or from another one of the same name. */
    public void newResponderCert(boolean ownCa, boolean nocheck) throws Exception {
        responderKeys = keyPair();
        X509V3CertificateGenerator g = generator(new X500Principal("CN=Stand-in OCSP,O=Stand-in,C=KZ"),
                responderKeys.getPublic(), BigInteger.valueOf(++lastSerial));
        g.addExtension(X509Extensions.ExtendedKeyUsage, false, new ExtendedKeyUsage(KeyPurposeId.id_kp_OCSPSigning));
        if (nocheck)
            g.addExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck, false, new DERNull());
        responderCert = sign(g, ownCa ? caKeys.getPrivate() : keyPair().getPrivate());
    }

    /** An end certificate of the CA; its AIA gives the OCSP address, or only a CA issuers one when null. */
    public X509Certificate endCert(BigInteger serial, String ocspUrl) throws Exception {
        X509V3CertificateGenerator g = generator(new X500Principal("CN=End " + serial + ",C=KZ"),
                keyPair().getPublic(), serial);
        g.addExtension(X509Extensions.AuthorityInfoAccess, false, ocspUrl != null
                ? new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod, uri(ocspUrl))
                : new AuthorityInformationAccess(X509ObjectIdentifiers.id_ad_caIssuers, uri("http://127.0.0.1/ca.crt")));
        return sign(g, caKeys.getPrivate());
    }

    /** Answers a DER OCSP request with a DER OCSP response. */
    public byte[] respond(byte[] request) throws Exception {
        OCSPReq req = new OCSPReq(request);
        BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(new RespID(responderCert.getSubjectX500Principal()));
        long now = System.currentTimeMillis();
        for (Req r : req.getRequestList()) {
            CertificateID id = r.getCertID();
            boolean known = id.matchesIssuer(caCert, P) && table.containsKey(id.getSerialNumber());
            gen.addResponse(id, known ? table.get(id.getSerialNumber()) : new UnknownStatus(),
                    new Date(now + thisUpdate), nextUpdate == null ? null : new Date(now + nextUpdate), null);
        }
        X509Extensions reqExts = req.getRequestExtensions();
        X509Extension n = nonce != null ? nonceExt(nonce)
                : reqExts == null ? null : reqExts.getExtension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce);
        if (n != null) {
            Hashtable<DERObjectIdentifier, X509Extension> exts = new Hashtable<>();
            exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, n);
            gen.setResponseExtensions(new X509Extensions(exts));
        }
        return new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL, gen.generate(SIG_ALG,
                responderKeys.getPrivate(), new X509Certificate[] {responderCert}, new Date(now), P)).getEncoded();
    }

    /** Starts the HTTP server on 127.0.0.1 at a free port and returns the responder URL. */
    public String start() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/ocsp", ex -> {
            try (ex) {
                String path = ex.getRequestURI().getRawPath();
                byte[] req = "POST".equals(ex.getRequestMethod()) ? ex.getRequestBody().readAllBytes()
                        : Base64.getDecoder().decode(URLDecoder.decode(
                                path.substring(path.lastIndexOf('/') + 1), StandardCharsets.UTF_8));
                byte[] resp = respond(req);
                ex.getResponseHeaders().set("Content-Type", "application/ocsp-response");
                ex.sendResponseHeaders(200, resp.length);
                ex.getResponseBody().write(resp);
            } catch (Exception e) {
                ex.sendResponseHeaders(500, -1);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/ocsp";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Writes the response to a SHA-1 request for one serial of the CA with one nonce:
     * {@code <file> <serial> <nonce hex>}. Serial 1 is good, 2 revoked (key compromise), others unknown.
     */
    public static void main(String[] args) throws Exception {
        OcspResponder r = new OcspResponder();
        r.table.put(BigInteger.ONE, null);
        r.table.put(BigInteger.TWO, new RevokedStatus(new Date(System.currentTimeMillis() - 86400000L), 1));
        OCSPReqGenerator gen = new OCSPReqGenerator();
        gen.addRequest(new CertificateID(CertificateID.HASH_SHA1, r.caCert, new BigInteger(args[1]), P));
        Hashtable<DERObjectIdentifier, X509Extension> exts = new Hashtable<>();
        exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceExt(Hex.decode(args[2])));
        gen.setRequestExtensions(new X509Extensions(exts));
        Path file = Path.of(args[0]).toAbsolutePath();
        Files.createDirectories(file.getParent());
        Files.write(file, r.respond(gen.generate().getEncoded()));
    }

    /** The nonce extension as KNCAOCSPChecker writes it: the value holds the nonce's OCTET STRING. */
    private static X509Extension nonceExt(byte[] nonce) {
        return new X509Extension(false, new DEROctetString(new DEROctetString(nonce)));
    }

    private static GeneralName uri(String url) {
        return new GeneralName(GeneralName.uniformResourceIdentifier, url);
    }

    private static KeyPair keyPair() throws Exception {
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410-2015", P);
        kpg.initialize(512);
        return kpg.generateKeyPair();
    }

    private X509Certificate caCert() throws Exception {
        X509V3CertificateGenerator g = generator(caName, caKeys.getPublic(), BigInteger.valueOf(1000));
        g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
        return sign(g, caKeys.getPrivate());
    }

    private X509V3CertificateGenerator generator(X500Principal subject, PublicKey key, BigInteger serial) {
        long now = System.currentTimeMillis();
        X509V3CertificateGenerator g = new X509V3CertificateGenerator();
        g.setSerialNumber(serial);
        g.setIssuerDN(caName);
        g.setSubjectDN(subject);
        g.setNotBefore(new Date(now - 3600000L));
        g.setNotAfter(new Date(now + 86400000L * 365));
        g.setPublicKey(key);
        g.setSignatureAlgorithm(SIG_ALG);
        return g;
    }

    /** Signs through KALKAN and reads the certificate back with the JDK's factory (see DESIGN). */
    private static X509Certificate sign(X509V3CertificateGenerator g, PrivateKey key) throws Exception {
        return (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(g.generate(key, P).getEncoded()));
    }
}
