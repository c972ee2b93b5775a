/*
 * Builds a Java PublicKey from raw key bytes. It wraps the bytes in a DER SubjectPublicKeyInfo
 * whose algorithm identifier depends on the algorithm name, then parses that with the KALKAN
 * provider's X.509 key factory. RSA input is treated as a bare modulus with a fixed exponent. GOST
 * and GOST512 input is treated as the raw public key in an octet string, with fixed parameter-set
 * and hash OIDs. Encoding and provider failures are printed to standard error and give a null
 * result instead of an exception.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

import org.bouncycastle.asn1.ASN1InputStream;
import org.bouncycastle.asn1.DERInteger;
import org.bouncycastle.asn1.DERObject;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERSequenceGenerator;
import kz.gov.quaberex.kalkan.asn1.knca.KNCAObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;

public class AKPublicKeyUtil {
    public static PublicKey generatePublic(String algorithm, byte[] keyData) {

        // A null keyData fails fast here. An empty array passes this check and fails later at
        // keyData[0], but only in the RSA branch.
        if (keyData == null)
            throw new NullPointerException("keyData is null");

        PublicKey ret = null;
        byte[] encodedKeyInfo = null;
        
        if ("RSA".equals(algorithm)) {
            byte[] modulus;
            
            // DER INTEGER is two's complement, so a modulus whose top bit is set gets a leading
            // zero byte to stay positive. For example, a 128-byte modulus starting 0x80 becomes
            // 129 bytes starting 0x00 0x80.
            if((keyData[0] & 0xFF) > 0x7F) {
                modulus = new byte[(keyData.length + 1)];
                System.arraycopy(keyData, 0, modulus, 1, keyData.length);
            }else{
                modulus = keyData;
            }
            
            // Only the modulus is taken from keyData; the public exponent is always assumed to be
            // 65537.
            BigInteger publicExponent = BigInteger.valueOf(65537);
            
            try {
                ByteArrayOutputStream pkSeqOut = new ByteArrayOutputStream();
                // Builds the PKCS#1 RSAPublicKey SEQUENCE { modulus, publicExponent }, whose DER
                // bytes become the subjectPublicKey content.
                DERSequenceGenerator pkSeqGen = new DERSequenceGenerator(pkSeqOut);
                DERInteger pkModulus = new DERInteger(modulus);
                DERInteger pkPubExp = new DERInteger(publicExponent);
                pkSeqGen.addObject(pkModulus);
                pkSeqGen.addObject(pkPubExp);
                pkSeqGen.close();
                pkSeqOut.close();

                SubjectPublicKeyInfo pkInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption), pkSeqOut.toByteArray());
                encodedKeyInfo = pkInfo.getDEREncoded();
            } catch (IOException e) {
                // On failure encodedKeyInfo stays null, which makes the key factory step below
                // throw, so the method returns null.
                System.err.println(e.getMessage());
            }
        } else if ("GOST".equals(algorithm)) {                        
            DERObject params = null;
            try{
                // Encodes a SEQUENCE of parameter-set OID and hash OID, then reparses it into a
                // DERObject so it can be passed as the AlgorithmIdentifier parameters.
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DERSequenceGenerator seqGen = new DERSequenceGenerator(baos);
                seqGen.addObject(KNCAObjectIdentifiers.gost34310_2004_PKIGOVKZ_A);
                seqGen.addObject(KNCAObjectIdentifiers.gost34311_95_TestParamSet);
                seqGen.close();
                baos.close();
                
                ASN1InputStream asn1is = new ASN1InputStream(baos.toByteArray());
                params = asn1is.readObject();
                asn1is.close();
            }catch(IOException e){
                // If encoding fails, params stays null and is passed on as is.
                System.err.println(e.getMessage());
            }
            // The raw key bytes are wrapped in an OCTET STRING, which forms the content of the
            // subjectPublicKey bit string.
            SubjectPublicKeyInfo pkInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(KNCAObjectIdentifiers.gost34310_2004, params), new DEROctetString(keyData));
            
            encodedKeyInfo = pkInfo.getDEREncoded();
        } else if("GOST512".equals(algorithm)){
            // Same construction as the GOST branch, but with the 512-bit 2015 parameter set, hash
            // and key OIDs.
            DERObject params = null;
            try{
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                DERSequenceGenerator seqGen = new DERSequenceGenerator(baos);
                seqGen.addObject(KNCAObjectIdentifiers.gost3410_2015_512_ParamSetA);
                seqGen.addObject(KNCAObjectIdentifiers.gost3411_2015_512);
                seqGen.close();
                baos.close();
                
                ASN1InputStream asn1is = new ASN1InputStream(baos.toByteArray());
                params = asn1is.readObject();
                asn1is.close();
            }catch(IOException e){
                System.err.println(e.getMessage());
            }
            
            SubjectPublicKeyInfo pkInfo = new SubjectPublicKeyInfo(new AlgorithmIdentifier(KNCAObjectIdentifiers.gost3410_2015_512, params), new DEROctetString(keyData));
            
            encodedKeyInfo = pkInfo.getDEREncoded();
        } else {
            // A null algorithm also ends up here, because every comparison is made on the string
            // literal.
            throw new IllegalArgumentException("Unknown algorithm: " + algorithm);
        }

        try {
            // Any exception here is printed and null is returned. This covers the KALKAN provider
            // not being registered, an encoding that does not parse, and a null encodedKeyInfo.
            ret = KeyFactory.getInstance("X.509", "KALKAN").generatePublic(new X509EncodedKeySpec(encodedKeyInfo));
        } catch (Exception e) {
            System.err.println(e.getMessage());
        }

        return ret;
    }
}
