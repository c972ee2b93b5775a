/*
 * Reads a binary key store that is one ASN.1 SEQUENCE whose element 1 lists key entries, and turns
 * those entries into Java private keys, X.509 certificates and a text listing. Within an entry,
 * element 1 is the algorithm OID, element 4 holds the private key bytes, element 6 is an
 * identifier whose hex form names the entry, and element 8 is a tagged certificate. The
 * constructor parses the input once into body; if that fails, body stays null and every public
 * method prints a message and returns null. Lookups by identifier scan the list and delegate to
 * the index-based methods.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import kz.gov.quaberex.kalkan.asn1.ASN1Encodable;
import kz.gov.quaberex.kalkan.asn1.ASN1OctetString;
import kz.gov.quaberex.kalkan.asn1.ASN1Sequence;
import kz.gov.quaberex.kalkan.asn1.DERInteger;
import kz.gov.quaberex.kalkan.asn1.DERNull;
import kz.gov.quaberex.kalkan.asn1.DERObjectIdentifier;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.DERSequence;
import kz.gov.quaberex.kalkan.asn1.DERTaggedObject;
import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PKCSObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.pkcs.PrivateKeyInfo;
import kz.gov.quaberex.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.quaberex.kalkan.jce.provider.util.TumarBinStoreUtils;
import kz.gov.quaberex.kalkan.util.ByteUtils;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

public class TumarBinStore {

	/**
	 * The parsed store; null when the constructor's parse failed.
	 */
	private ASN1Sequence body = null;
	
	public TumarBinStore (byte[] binputBytes){

		try {
			// An IOException is only printed to stderr, so bad input gives an object whose methods
			// return null rather than an exception from here.
			body = (ASN1Sequence)ASN1Sequence.fromByteArray(binputBytes);
		} catch (IOException ex) {
			System.err.println("Wrong ASN1Sequence in bin format");
			ex.printStackTrace();
		}
		
	}
	
	/**
	 * Produces one line per entry. With a certificate, the line holds GOST or RSA, the identifier
	 * hex, the certificate serial in hex directly followed by the subject DN, then notBefore and
	 * notAfter, joined by '|'. Without one, the line holds the fixed marker and the identifier.
	 */
	public String getKeyPairIdList() throws IOException, CertificateException{

		StringBuilder sb = new StringBuilder();
		TumarBinStoreUtils tbsu = new TumarBinStoreUtils();
		if(body != null){

			ASN1Sequence names = null;
			ASN1Sequence key = null;
			X509Certificate cert = null;
			DERObjectIdentifier oid = null;
			
			names = (ASN1Sequence)body.getObjectAt(1);
			for(int i = 0; i < names.size();i++){
				key = (ASN1Sequence)names.getObjectAt(i);
				oid = (DERObjectIdentifier)key.getObjectAt(1);
				// getX509Certificate returns null for an entry without a readable certificate,
				// which selects the marker line below.
				cert = getX509Certificate(i);
				if(cert != null){
					// Only these two GOST OIDs get the GOST label; any other OID is listed as RSA.
					if(oid.equals(CryptoProObjectIdentifiers.gostR34310_2004) ||
					   oid.equals(CryptoProObjectIdentifiers.gostR3410_2001 )){
						sb.append("GOST|");
					}
					else{
						sb.append("RSA|");
					}
					sb.append(Hex.encodeStr(((ASN1OctetString)key.getObjectAt(6)).getOctets()));
					sb.append("|");
					sb.append(cert.getSerialNumber().toString(16));
					sb.append(cert.getSubjectDN().getName());
					sb.append("|");
					sb.append(tbsu.parseDateToString(cert.getNotBefore ()));
					sb.append("|");
					tbsu.containsDigitalSignatureUsage(cert);
					sb.append(tbsu.parseDateToString(cert.getNotAfter  ()));
					// Certificate lines get a newline only between entries, while the marker line
					// always ends with one.
					if(i != names.size()-1){
						sb.append("\n");
					}
				}
				else{
					sb.append("PRIVATE KEY WITH NO CERTIFICATE");
					sb.append("|");
					sb.append(Hex.encodeStr(((ASN1OctetString)key.getObjectAt(6)).getOctets()));
					sb.append("\n");
				}
			}
			
			return sb.toString();
		}
		else{
			System.err.println("Bin Body is null");
		}
		
		return null;
	}
	
	/**
	 * Returns the entry list itself, the same element the other methods index into.
	 */
	public ASN1Sequence getKeyPairSequence(){
		if(body != null){
			return (ASN1Sequence)body.getObjectAt(1);
		}
		else{
			System.err.println("Bin Body is null");
		}
		
		return null;
	}
	
	public ASN1Sequence getKeyPairAtIndex(int index){
		if(body != null){
			ASN1Sequence names = null;
			ASN1Sequence key = null;
			names = (ASN1Sequence)body.getObjectAt(1);
			// An out-of-range index returns null after printing the same message as a null body.
			if(index < 0 || index >= names.size()){
				System.err.println("Bin Body is null");
				return null;
			}
			key = (ASN1Sequence)names.getObjectAt(index);
			return key;
		}
		else{
			System.err.println("Bin Body is null");
		}
		
		return null;
	}
	
	/**
	 * Compares the hex of each entry's element 6 to id ignoring case, so "AB01" and "ab01" match;
	 * the first match wins and no match gives null.
	 */
	public PrivateKey getPrivateKey(String id) throws FileNotFoundException, IOException{
		
		PrivateKey key = null;

		if(body != null){

			ASN1Sequence names = null;
			ASN1Sequence keyTerm = null;
			String identifier = null;
			
			names = (ASN1Sequence)body.getObjectAt(1);
			for(int i = 0; i < names.size();i++){
				keyTerm = (ASN1Sequence)names.getObjectAt(i);
				identifier = Hex.encodeStr(((ASN1OctetString)keyTerm.getObjectAt(6)).getOctets());
				if(identifier.equalsIgnoreCase(id)){
					key = getPrivateKey(i);
					break;
				}
			}

		}
		else{
			System.err.println("Tumar BINSTORE Body is null");
		}
		return key;
	}

	/**
	 * Runs the same identifier search as getPrivateKey(String), then delegates to the index-based
	 * certificate lookup.
	 */
	public X509Certificate getX509Certificate(String id) throws FileNotFoundException, IOException, CertificateException{
		
		X509Certificate cert = null;

		if(body != null){

			ASN1Sequence names = null;
			ASN1Sequence keyTerm = null;
			String identifier = null;
			
			names = (ASN1Sequence)body.getObjectAt(1);
			for(int i = 0; i < names.size();i++){
				keyTerm = (ASN1Sequence)names.getObjectAt(i);
				identifier = Hex.encodeStr(((ASN1OctetString)keyTerm.getObjectAt(6)).getOctets());
				if(identifier.equalsIgnoreCase(id)){
					cert = getX509Certificate(i);
					break;
				}
			}

		}
		else{
			System.err.println("Tumar BINSTORE Body is null");
		}
		return cert;
	}	
	
	/**
	 * GOST entries become a JCEECPrivateKey and every other OID is read as RSA; both use an
	 * AlgorithmIdentifier built from the entry's own OID with NULL parameters.
	 */
	public PrivateKey getPrivateKey(int index) throws FileNotFoundException, IOException{
		
		PrivateKey privKey = null;

		if(body != null){

			ASN1Sequence names = null;
			ASN1Sequence key = null;
			DERObjectIdentifier oid = null;
			
			names = (ASN1Sequence)body.getObjectAt(1);
			if(index < 0 || index >= names.size()){
				System.err.println("Bin Body is null");
				return null;
			}
			key = (ASN1Sequence)names.getObjectAt(index);
			oid = (DERObjectIdentifier)key.getObjectAt(1);
			AlgorithmIdentifier pkinfID = new AlgorithmIdentifier(oid, new DERNull());

			if(oid.equals(CryptoProObjectIdentifiers.gostR34310_2004) ||
			   oid.equals(CryptoProObjectIdentifiers.gostR3410_2001 )){
				
				PrivateKeyInfo pki;
				
				ASN1OctetString pKey = (ASN1OctetString)key.getObjectAt(4);
					
				// GOST private key bytes are stored in reversed order
				byte[]pKeyRev = ByteUtils.inverseCopyByte(pKey.getOctets(), 0, pKey.getOctets().length);
					
				// The reversed bytes are wrapped as SEQUENCE { INTEGER 1, OCTET STRING key } to
				// form the PrivateKeyInfo body that JCEECPrivateKey receives.
				DERInteger asnInt = new DERInteger(1);
				ASN1OctetString oString = new DEROctetString(pKeyRev);
					
				ASN1Encodable[] vectors = new ASN1Encodable[2];
				vectors[0] = asnInt;
				vectors[1] = oString;
					
				ASN1Sequence pkInfoSeq = new DERSequence(vectors);
				pki = new PrivateKeyInfo(pkinfID, pkInfoSeq);
					
				privKey = new JCEECPrivateKey(pki);
			}
			else{
				oid = new DERObjectIdentifier(PKCSObjectIdentifiers.rsaEncryption.getId());
				DEROctetString pKey =  (DEROctetString)key.getObjectAt(4);
				// For non-GOST entries, the element 4 octets are themselves an encoded SEQUENCE,
				// which is parsed and placed directly as the PrivateKeyInfo key.
				ASN1Sequence rsaKeySequence = (ASN1Sequence) ASN1Sequence.fromByteArray(pKey.getOctets());
				PrivateKeyInfo pki = new PrivateKeyInfo(pkinfID, rsaKeySequence);
				privKey = new JCERSAPrivateCrtKey(pki);
			}
		}
		else{
			System.err.println("Tumar BINSTORE Body is null");
		}
		return privKey;
	}

	public X509Certificate getX509Certificate(int index) throws IOException, CertificateException{

		X509Certificate cert = null;
		if(body != null){

			ASN1Sequence names = null;
			ASN1Sequence key = null;
			
			names = (ASN1Sequence)body.getObjectAt(1);
			if(index < 0 || index >= names.size()){
				System.err.println("Bin Body is null");
				return null;
			}
			key = (ASN1Sequence)names.getObjectAt(index);
			try{
				// getObjectAt(8) runs before the size test; if it throws
				// ArrayIndexOutOfBoundsException for a short entry, the catch below returns null.
				if(key.getObjectAt(8) != null && key.size() >= 8){
					DERTaggedObject taggedCert = (DERTaggedObject)key.getObjectAt(8);
					
					// The tagged object must wrap an OCTET STRING that holds the encoded
					// certificate.
					ASN1OctetString certBytes = (ASN1OctetString)taggedCert.getObject();
					
					ByteArrayInputStream bais = new ByteArrayInputStream(certBytes.getOctets());
					
					// Each call passes a new KalkanProvider, so the certificate is parsed by that
					// provider's X.509 factory.
					CertificateFactory cf = CertificateFactory.getInstance("X.509", new KalkanProvider());
					cert = (X509Certificate)cf.generateCertificate(bais);
				}
				else {
					System.err.println("Certificate not found");
					return null;
				}
			}
			catch (ArrayIndexOutOfBoundsException aioobEx){
				System.err.println("Certificate for current private key is not found");
				return null;
			}
			

		}
		else{
			System.err.println("Tumar BINSTORE Body is null");
		}
		return cert;
	}
}
