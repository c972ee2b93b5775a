/*
 * Reads an OCSP response from a local file and checks it against a fixed nonce, printing a
 * one-line verdict. main builds the expected nonce and opens the file, then hands both to
 * processOcspResponse. That method stops at the first failed check, in this order: response
 * status, then nonce, then the certificate status of the first single response.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

public class Sample {
	public static void main(String[] args) {
		try {
			byte[] nonce = Hex.decode("661188bd9fd9594a");
			// The nonce is wrapped in its DER OCTET STRING encoding because the inner bytes of the
			// response extension are compared whole, tag and length included, not just the raw
			// nonce.
			byte[] octetNonce = new DEROctetString(nonce).getEncoded();
			try (InputStream in = new FileInputStream("/private/tmp/response.bin")) {
				String s = processOcspResponse(in, octetNonce);
				System.out.println(s);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	private static String processOcspResponse(InputStream response, byte[] ourNonce) throws IOException, OCSPException {
		OCSPResp resp = new OCSPResp(response);
        // A non-successful response has no basic response body, so it returns here before
        // getResponseObject is called.
        if (resp.getStatus() != OCSPRespStatus.SUCCESSFUL) {
            return "unknown status";
        }
        BasicOCSPResp brep = (BasicOCSPResp) resp.getResponseObject();
        byte[] respNonceExt = brep.getExtensionValue(OCSPObjectIdentifiers.id_pkix_ocsp_nonce.getId());
        // If the response carries no nonce extension, the nonce check is skipped and the
        // certificate status is still reported.
        if (respNonceExt != null) {
        	// the extension value wraps the DER-encoded nonce octet string
        	DEROctetString extNonce = (DEROctetString) ASN1Object.fromByteArray(respNonceExt);
        	System.out.println("our nonce: " + Hex.encodeStr(ourNonce));
        	System.out.println("response nonce: " + Hex.encodeStr(extNonce.getOctets()));
        	// A mismatch returns at once, so no certificate status is reported for a response that
        	// may be replayed.
        	if (!Arrays.equals(ourNonce, extNonce.getOctets())) return "Nonce mismatch";
        }
    	SingleResp[] singleResps = brep.getResponses();
    	// Only the first single response is read, and an empty array throws
    	// ArrayIndexOutOfBoundsException, which main catches.
    	SingleResp singleResp = singleResps[0];
        Object status = singleResp.getCertStatus();
        // A null certificate status is how the library reports a good certificate.
        if (status == null) {
        	return "OK";
        } else if (status instanceof RevokedStatus) {
			RevokedStatus rev = (RevokedStatus) status;
			int reason;
			// getRevocationReason throws when the response gives no reason, so -1 stands for "no
			// reason given" in the result, for example "Revoked: -1".
			try { reason = rev.getRevocationReason(); } catch (IllegalStateException e) { reason = -1; }
			return "Revoked: " + reason;
		} else return "Unknown status";
	}
}
