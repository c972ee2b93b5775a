/*
 * Private-key handle reporting algorithm ECGOST34310 that holds only a token object and a one-byte
 * key id. No key bytes are stored here, so getEncoded throws.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.security.PrivateKey;

import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;

public class AKGOST34310PrivateKey implements PrivateKey {
    private byte keyId;
    private AKToken token;
    
    public AKGOST34310PrivateKey(AKToken token, byte keyId){
        this.keyId = keyId;
        this.token = token;
    }
    
    public String getAlgorithm() {
        return "ECGOST34310";
    }

    public String getFormat() {return "PKCS#15";}

    public byte[] getEncoded() {
        throw new UnsupportedOperationException("Not supported yet.");
    }
    
    public AKToken getToken(){
        return this.token;
    }
    
    public byte getKeyId(){
        return this.keyId;
    }

    @Override
    public String toString() {
        // Masking with 0xff turns a negative byte into two hex digits: (byte)0xA1 gives "a1", not
        // "ffffffa1". A one-digit result is padded, so id 5 prints as "05".
        String ret = Integer.toHexString(0xff & keyId);
        return ret.length()==1 ? "0" + ret : ret;
    }
}
