/*
 * Private-key handle reporting algorithm RSA that holds only a token object and a one-byte key id.
 * No key bytes are stored here, so getEncoded throws.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.security.PrivateKey;

import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class AKRSAPrivateKey implements PrivateKey {
    private AKToken token;
    private byte keyId;
    
    public AKRSAPrivateKey(AKToken token, byte keyId){
        this.token = token;        
        this.keyId = keyId;
    }
    
    public AKToken getToken(){
        return this.token;
    }
    
    public byte getKeyId(){
        return this.keyId;
    }

    public String getAlgorithm() {
        return "RSA";
    }

    public String getFormat() {return "PKCS#15";}

    public byte[] getEncoded() {
        throw new UnsupportedOperationException("Not supported yet.");
    }

    @Override
    public String toString() {
        // Masking with 0xff turns a negative byte into two hex digits: (byte)0xA1 gives "a1", not
        // "ffffffa1". A one-digit result is padded, so id 5 prints as "05".
        String ret = Integer.toHexString(0xff & keyId);
        return ret.length()==1 ? "0" + ret : ret;
    }
}
