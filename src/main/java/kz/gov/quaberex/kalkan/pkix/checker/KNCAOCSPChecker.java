/*
 * Checks the revocation status of end-entity certificates during PKIX path validation by asking an
 * OCSP responder. For each certificate, check finds the issuer in the CA map and picks a responder
 * URL: first the constructor override, then the certificate's Authority Information Access, then a
 * system property. It then builds a request with an optional nonce, sends it by GET or POST, and
 * validates the reply in order: status, nonce, signer certificate, signer chain, signature, time
 * window, CertID and certificate status. The parsed basic response is stored on the instance
 * before the later checks run, so each call overwrites it, even a call that then fails.
 */
package kz.gov.quaberex.kalkan.pkix.checker;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathValidatorException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathChecker;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.security.auth.x500.X500Principal;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.X509Extension;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import kz.gov.quaberex.kalkan.enums.HashAlg;
import kz.gov.quaberex.kalkan.enums.HttpMethod;
import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.OCSPCode;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RespID;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;
import kz.gov.quaberex.kalkan.util.encoders.Base64;

/**
 * Runs in reverse mode only. Every instance keeps its own configuration and the last response it
 * parsed.
 */
public class KNCAOCSPChecker
                extends PKIXCertPathChecker {
  
  /**
   * Read once when the class loads. The value is in milliseconds.
   */
  public static final String  OCSP_ALLOWED_PERIOD_PROP = "knca.ocsp.allowedperiod";
  /**
   * Consulted only when there is no override URL and the certificate's AIA extension has no OCSP
   * entry.
   */
  public static final String  OCSP_RESPONDER_URL_PROP = "knca.ocspresponderURL";
  
  /**
   * Milliseconds, set as both connect and read timeout on POST connections.
   */
  private static final int TIMEOUT = 5000;
  
  /**
   * Key under which the revocation reason is attached to the STATUS_REVOKED exception, next to
   * REV_TIME.
   */
  public static final String REV_REASON = "reason";
  public static final String REV_TIME = "time";
  
  /**
   * How long, in milliseconds after thisUpdate, a response without nextUpdate is still accepted.
   */
  private static int allowedPeriod;
  
  /**
   * Keyed by subject name. It is used to find the target's issuer and the responder's issuer, and
   * to walk up to a root anchor.
   */
  private Map<X500Principal, X509Certificate> caCertsMap;
  private HttpMethod httpMethod;
  /**
   * When non-null, sent as a request extension and required to come back unchanged in the
   * response.
   */
  private byte[] nonce;
  private HashAlg hashAlg;
  private String provider;
  /**
   * The response from the most recent check call, or null before any response was parsed.
   */
  private BasicOCSPResp basicOCSPResponse;
  private String ocspResponderUrl;
  /**
   * When true, the responder certificate must carry the id-pkix-ocsp-nocheck extension.
   */
  private boolean ocspNoCheckRequired = true;
  
  static {
    // DEFAULT ALLOWED PERIOD IS 5 MINUTES, AT MOST 1 HOUR
    
    Integer allowedPeriodPropValue = 5 * 60 * 1000;
    try {
      // If the property is unset, the default string "300000" is parsed. A non-numeric value such
      // as "abc" throws NumberFormatException, which is swallowed, so 300000 stays.
      allowedPeriodPropValue = Integer.valueOf(System.getProperty(OCSP_ALLOWED_PERIOD_PROP, allowedPeriodPropValue.toString()));
    } catch (NumberFormatException e) { };
    // Values at or above one hour are capped: 7200000 becomes 3600000, while 300000 passes through
    // unchanged.
    allowedPeriod = allowedPeriodPropValue >= 60 * 60 * 1000 ? 60 * 60 * 1000 : allowedPeriodPropValue;
  }
  
  
  public KNCAOCSPChecker(Map<X500Principal, X509Certificate> caCertsMap){
    // Defaults: SHA-1 CertID hashes, GET transport, no nonce, no URL override, nocheck extension
    // required.
    this(caCertsMap, HashAlg.SHA1, HttpMethod.GET, null, null, true, "KALKAN");
  }

  public KNCAOCSPChecker(Map<X500Principal, X509Certificate> caCertsMap, String ocspResponderUrl, boolean ocspNoCheckRequired){
    this(caCertsMap, HashAlg.SHA1, HttpMethod.GET, null, ocspResponderUrl, ocspNoCheckRequired, "KALKAN");
  }

  @Deprecated
  public KNCAOCSPChecker(
      Map<X500Principal, X509Certificate> caCertsMap,
      String hashAlgOid,
      String httpMethod,
      byte[] nonce,
      String provider) {
    // Maps the string arguments to their typed forms. There is no URL override, and the nocheck
    // extension is required.
    this(
        caCertsMap,
        HashAlg.fromOid(hashAlgOid),
        HttpMethod.valueOf(httpMethod),
        nonce,
        null,
        true,
        provider);
  }

  public KNCAOCSPChecker(
      Map<X500Principal, X509Certificate> caCertsMap,
      HashAlg hashAlg,
      HttpMethod httpMethod,
      byte[] nonce,
      String ocspResponderUrl,
      boolean ocspNoCheckRequired,
      String provider) {
    
    // Null arguments fall back to defaults. A null nonce or URL is kept and means no nonce and no
    // override.
    this.caCertsMap = caCertsMap==null ? Collections.<X500Principal, X509Certificate>emptyMap() : caCertsMap;
    this.httpMethod = httpMethod==null ? HttpMethod.GET : httpMethod;
    this.nonce = nonce;
    this.hashAlg = hashAlg == null ? HashAlg.SHA1 : hashAlg;
    this.ocspResponderUrl = ocspResponderUrl;
    this.ocspNoCheckRequired = ocspNoCheckRequired;
    this.provider = provider==null ? "KALKAN" : provider;
  }

  @Override
  public void init(boolean forward) throws CertPathValidatorException {
    // Only reverse order is accepted, so check sees certificates from the trust anchor toward the
    // target.
    if(forward)
      throw new CertPathValidatorException("Forward checking not supported");
  }

  @Override
  public boolean isForwardCheckingSupported() {
    return false;
  }

  @Override
  public Set<String> getSupportedExtensions() {
    // No extensions are claimed, so unresolvedCritExts is left untouched.
    return Collections.emptySet();
  }

  @Override
  public void check(Certificate cert, Collection<String> unresolvedCritExts) throws CertPathValidatorException {
    X509Certificate targetCert = (X509Certificate)cert;
    // CA certificates are not checked via OCSP
    if(targetCert.getBasicConstraints() >= 0) return; 
    
    // Every failure, including KalkanException and I/O errors, is wrapped at the end into a
    // CertPathValidatorException.
    try {
      // Get target cert issuer
      X509Certificate issuerCert = caCertsMap.get(targetCert.getIssuerX500Principal());
      // The lookup needs an exact X500Principal match between the target's issuer and a map key.
      if(issuerCert == null) throw new KalkanException(OCSPCode.TARGET_CERT_ISSUER_NOT_FOUND);
      
      // check ocsp url
      String ocspUrlStr;
      // Override url
      if(ocspResponderUrl != null) 
        ocspUrlStr = ocspResponderUrl;
      else {
        // Throws when the AIA extension is missing, so the system property is reached only when
        // AIA exists without an OCSP entry.
        ocspUrlStr = getOCSPAccessLocation(targetCert);
        // If cert has not ocsp url, then use from system properties
        if( ocspUrlStr == null) 
          ocspUrlStr = System.getProperty(OCSP_RESPONDER_URL_PROP);
      }
      
      if(ocspUrlStr == null) 
        throw new KalkanException(OCSPCode.OCSP_URL_NOT_DEFINED);
      
      // The request holds exactly one CertID. Its first entry is compared with the response's
      // CertID further down.
      OCSPReq ocspReq = generateOCSPRequest(targetCert.getSerialNumber(), issuerCert);
      
      byte[] ocspReqBytes = ocspReq.getEncoded();
      
      OCSPResp ocspResp = sendOCSPRequest(ocspUrlStr, ocspReqBytes);
      // Check ocsp response status
      if(ocspResp.getStatus() != OCSPRespStatus.SUCCESSFUL)
        throw new KalkanException(OCSPCode.OCSP_RESP_NOT_SUCCESSFUL).set("status", ocspResp.getStatus());
      // Assumes the responder returned the basic response type.
      BasicOCSPResp basicOCSPResp = (BasicOCSPResp)ocspResp.getResponseObject();
      
      this.basicOCSPResponse = basicOCSPResp;
      
      // The extension value is an OCTET STRING wrapping extnValue, which is itself an OCTET STRING
      // holding the nonce. It is therefore unwrapped twice, mirroring the double wrap in
      // generateOCSPRequest.
      if(nonce != null) {
        byte[] respNonceExt = basicOCSPResp.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
        ASN1InputStream asn1In = new ASN1InputStream(respNonceExt);
        DERObject derObj = asn1In.readObject();
        asn1In.close();
        byte[] extV = DEROctetString.getInstance(derObj).getOctets();
        asn1In= new ASN1InputStream(extV);
        derObj = asn1In.readObject();
        asn1In.close();
        if(!Arrays.equals(nonce,DEROctetString.getInstance(derObj).getOctets()))
          throw new KalkanException(OCSPCode.NONCES_NOT_EQUAL);
      }
      
      // we assume the ocsp response signing certificate is part of the response as it's
      // not locally available.
      if(basicOCSPResp.getCerts(provider).length == 0)
        throw new KalkanException(OCSPCode.OCSP_EMPTY_CERT_LIST);
      
      // Search among certlist the ocsp response signer's cert
      X509Certificate ocspCert = null;
      // Matches the responder ID against each certificate's subject name and takes the first
      // match.
      for(int i=0; i<basicOCSPResp.getCerts(provider).length; i++){
        X509Certificate respCert = basicOCSPResp.getCerts(provider)[i];
        RespID responderID = new RespID(respCert.getSubjectX500Principal());
        
        if(responderID.equals(basicOCSPResp.getResponderId())){
          ocspCert = respCert;
          break;
        }
      }
      
      if(ocspCert == null)
        throw new KalkanException(OCSPCode.OCSP_CERT_NOT_PRESENT);
      
      // The signer must be the target's issuer or a responder that issuer certified, not one of
      // another configured CA, and must chain to the configured CAs before its key is used.
      if(!ocspCert.equals(issuerCert) && !ocspCert.getIssuerX500Principal().equals(issuerCert.getSubjectX500Principal()))
        throw new KalkanException(OCSPCode.OCSP_CERT_NOT_VALIDATED);
      // Chain building and the nocheck test both run before the signer's public key is used for
      // verification.
      checkOCSPCert(ocspCert);
      
      // verify the response
      if(!basicOCSPResp.verify(ocspCert.getPublicKey(), provider))
        throw new KalkanException(OCSPCode.OCSP_RESP_NOT_VERIFIED);
      
      if(basicOCSPResp.getResponses().length == 0)
        throw new KalkanException(OCSPCode.OCSP_SINGLERESP_NOT_PRESENT);
      
      // Only the first single response is examined. The CertID comparison below confirms it refers
      // to the requested certificate.
      SingleResp singleResp = basicOCSPResp.getResponses()[0];
      
      // thisUpdate must be in the past
      Date thisUpdate = singleResp.getThisUpdate();
      if(thisUpdate == null) throw new KalkanException(OCSPCode.THIS_UPDATE_NOT_SATISFIED);
      
      Date nowDate = new Date();
      // thisUpdate must be strictly earlier than now. A value equal to now is rejected.
      if(nowDate.compareTo(thisUpdate) <= 0) throw new KalkanException(OCSPCode.THIS_UPDATE_NOT_SATISFIED);
      
      Date nextUpdate = singleResp.getNextUpdate();
      if(nextUpdate != null) {
        // If nextUpdate is 12:10:00, a check at exactly 12:10:00 already fails.
        if(nowDate.compareTo(nextUpdate) >= 0) 
            throw new KalkanException(OCSPCode.NEXT_UPDATE_NOT_SATISFIED);
      } else {
        // With the default 300000 ms and a thisUpdate of 12:00:00, the response is accepted only
        // before 12:05:00.
        Date allowedDate = new Date(thisUpdate.getTime() + allowedPeriod);
        if(nowDate.compareTo(allowedDate) >= 0)
          throw new KalkanException(OCSPCode.ALLOWED_PERIOD_NOT_SATISFIED);
      }
      
      // A CertID covers the hash algorithm, the issuer name and key hashes, and the serial number,
      // so all of them must match.
      if(!singleResp.getCertID().equals(ocspReq.getRequestList()[0].getCertID()))
        throw new KalkanException(OCSPCode.CERTID_NOT_EQUAL);
 
      Object status = singleResp.getCertStatus();
      
      // null status means the certificate is good
      if(status != null) {
        if (status instanceof RevokedStatus) {
          RevokedStatus rev = (RevokedStatus)status;
          // When no reason is given, 0 is reported, which is the unspecified reason code in RFC
          // 5280.
          int reason = rev.hasRevocationReason() ? rev.getRevocationReason() : 0;
          throw new KalkanException(OCSPCode.STATUS_REVOKED).set(REV_TIME, rev.getRevocationTime()).set(REV_REASON, reason);
        } else if (status instanceof UnknownStatus) {
          throw new KalkanException(OCSPCode.STATUS_UNKNOWN);
        }
      }
    } catch (Exception e){
      // The original exception is kept as the cause.
      throw new CertPathValidatorException(e);
    }
  }
  
  
  /**
   * Builds a PKIX path from the responder certificate to a root found by walking the CA map, then
   * applies the optional nocheck rule.
   */
  private void checkOCSPCert(X509Certificate ocspCert) throws KalkanException {
    
    // check ocsp cert is validated from trusted ca cert certs
    X509Certificate trustedCert = caCertsMap.get(	
        ocspCert.getIssuerX500Principal());
    
    // Walks from the responder's issuer up through the map until it reaches a self-issued
    // certificate or a missing issuer. Bounding the walk by the map size stops a cycle of CA
    // certificates from looping forever. Example: responder, then sub-CA, then root.
    if(trustedCert == null)
      throw new KalkanException(OCSPCode.OCSP_CERT_ISSUER_NOT_FOUND);
    else
      for(int i=0; i<caCertsMap.size() && !trustedCert.getIssuerX500Principal().equals(trustedCert.getSubjectX500Principal()); i++){
        X509Certificate topTrustedCert = caCertsMap.get(trustedCert.getIssuerX500Principal());
        
        if(topTrustedCert == null)
          break;
        
        trustedCert = topTrustedCert;  
      }
    
    Set<TrustAnchor> trustedAnchors = new HashSet<TrustAnchor>();
    // Trust anchor with no name constraints.
    TrustAnchor trustAnchor = new TrustAnchor(trustedCert, null);
    trustedAnchors.add(trustAnchor);
    
    // All configured CA certificates plus the responder certificate form the candidate pool for
    // path building.
    List<Certificate> chainList = new ArrayList<>(caCertsMap.values());
    chainList.add(ocspCert);
    
    CollectionCertStoreParameters certStoreParams = new CollectionCertStoreParameters(chainList);
    
    try {
      CertStore	certStore = CertStore.getInstance("Collection", certStoreParams, provider);
      
      X509CertSelector selector = new X509CertSelector();
      selector.setCertificate(ocspCert);
      Set<String> extKeyUsageSet = new HashSet<String>();
      extKeyUsageSet.add(KeyPurposeId.id_kp_OCSPSigning.getId());
      // The selector accepts the responder certificate only if its extended key usage allows OCSP
      // signing.
      selector.setExtendedKeyUsage(extKeyUsageSet);
  
      CertPathBuilder certPathBuilder = CertPathBuilder.getInstance("PKIX", provider);
      
      PKIXBuilderParameters builderParams = new PKIXBuilderParameters(trustedAnchors, selector);
      builderParams.setSigProvider(provider);
      builderParams.addCertStore(certStore);
      // Don't perform revocation check
      builderParams.setRevocationEnabled(false);
      // The built path is discarded; only whether building succeeds matters.
      certPathBuilder.build(builderParams);
    } catch (Exception e) {
      throw new KalkanException(e, OCSPCode.OCSP_CERT_NOT_VALIDATED);
    }
    
    // The nocheck extension is checked only after the chain has been accepted.
    if (ocspNoCheckRequired) {
      if (ocspCert.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nocheck.getId()) == null) {
        throw new KalkanException(OCSPCode.NOCHECK_EXT_NOT_FOUND);
      }
    }
  }
  
  private OCSPResp sendOCSPRequest(
      String ocspUrlStr, byte[] ocspReqBytes) throws IOException, OCSPException {
    HttpURLConnection con = null;
    InputStream in = null;
    OutputStream os = null;
    OCSPResp ocspResp = null;
    
    try {
      // POST sends the raw DER request as the body.
      if(HttpMethod.POST == this.httpMethod) {
        URL ocspUrl = new URL(ocspUrlStr);
        con = (HttpURLConnection)ocspUrl.openConnection();
        con.setConnectTimeout(TIMEOUT);
        con.setReadTimeout(TIMEOUT);
        con.setDoOutput(true);
        con.setRequestMethod("POST");
        
        con.setRequestProperty("Content-Type", "application/ocsp-request");
        
        os = con.getOutputStream();
        os.write(ocspReqBytes);
        
      } else {
        if(ocspUrlStr.endsWith("/")) {
          URL ocspUrl = new URL(ocspUrlStr + URLEncoder.encode(Base64.encodeStr(ocspReqBytes), "UTF-8"));
          con = (HttpURLConnection)ocspUrl.openConnection();
        } else {
          URL ocspUrl = new URL(ocspUrlStr + "/" + URLEncoder.encode(Base64.encodeStr(ocspReqBytes), "UTF-8"));
          con = (HttpURLConnection)ocspUrl.openConnection();
        }
      }
      // Reading the response code is what sends the request. For POST, the body has already been
      // written.
      if (con.getResponseCode() != 200)
          throw new OCSPException("HTTP error code: " + con.getResponseCode());
      // The content type must match exactly, so a header carrying extra parameters is rejected.
      if (!"application/ocsp-response".equals(con.getContentType()))
          throw new OCSPException("Wrong content-type: " + con.getContentType());
      in = con.getInputStream();
      
      ocspResp = new OCSPResp(in);
      
    } finally {
      // Errors while closing are only logged, so they cannot replace the result or the original
      // exception.
      if(in!= null){
        try {
          in.close();
        }catch(IOException ioex){
          System.err.println("[KNCACertPathChecker] Error closing instream: " + ioex.getMessage());
        }
      }
      
      if(os!= null){
        try {            
          os.close();
        }catch(IOException ioex){
          System.err.println("[KNCACertPathChecker] Error closing outstream: " + ioex.getMessage());
        }
      }
      
      if(con != null) {
        con.disconnect();
      }
    }
    
    // Non-null whenever the method returns normally.
    return ocspResp;
    
  }

  
  private String getOCSPAccessLocation(X509Certificate targetCert) 
      throws IOException, KalkanException {
    
    String ret = null;
    
    byte[] authInfoAccessExt = targetCert.getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());

    if(authInfoAccessExt == null) 
      throw new KalkanException(OCSPCode.AUTH_INFO_ACCESS_NOT_FOUND);
    
    ASN1InputStream asn1In = new ASN1InputStream(authInfoAccessExt);
    // The extension bytes are a DER OCTET STRING whose contents hold the
    // AuthorityInformationAccess sequence.
    DEROctetString octetString = (DEROctetString)asn1In.readObject();
    asn1In.close();
    
    ASN1InputStream seqIn = new ASN1InputStream(octetString.getOctets());
    DERObject derObj = seqIn.readObject();
    seqIn.close();
    
    AuthorityInformationAccess authInfoAccess = AuthorityInformationAccess.getInstance(derObj);
    
    AccessDescription[] accessDescriptions = authInfoAccess.getAccessDescriptions();
    
    // Every entry is scanned, so when several OCSP locations are present the last one wins.
    for(int i = 0; i<accessDescriptions.length; i++){
      if(accessDescriptions[i].getAccessMethod().equals(X509ObjectIdentifiers.ocspAccessMethod))
        ret = accessDescriptions[i].getAccessLocation().getName().toString();
    }
    
    // Null when AIA lists no OCSP access method.
    return ret;
    
  }

  private OCSPReq generateOCSPRequest(BigInteger serialNumber, X509Certificate issuerCert) 
      throws OCSPException {
    
    OCSPReqGenerator gen = new OCSPReqGenerator();
    
    // The issuer's name and public key are hashed with the configured algorithm through the given
    // provider.
    CertificateID certId = new CertificateID(hashAlg.getOid().getId(), issuerCert, serialNumber, provider);
    
    gen.addRequest(certId);
    
    if(nonce != null) {
      @SuppressWarnings("unchecked")
      Hashtable<Object, Object> exts = new Hashtable<>();
  
      // Not critical. The outer OCTET STRING is the extension value and the inner one carries the
      // nonce bytes.
      X509Extension nonceExt = new X509Extension(false, new DEROctetString(new DEROctetString(nonce)));
      exts.put(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, nonceExt);
      gen.setRequestExtensions(new X509Extensions(exts));
    }
    
    return gen.generate();
  }

  
  /**
   * Returns the response stored by the latest check call, even if that call then failed, or null
   * before any response was parsed.
   */
  public BasicOCSPResp getBasicOCSPResponse(){
    return this.basicOCSPResponse;
  }
  
}
