/*
 * Keeps one process-wide registry of hardware tokens keyed by terminal name, held by the enum
 * singleton INSTANCE in a plain HashMap. instantiateToken creates the token class that matches a
 * store type string and records it. getToken looks an entry up, and removeToken disconnects a
 * token and drops its entry.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.util.HashMap;
import java.util.Map;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKToken;
import kz.gov.quaberex.kalkan.pcsc.tokens.AKey;
import kz.gov.quaberex.kalkan.pcsc.tokens.EToken5110;
import kz.gov.quaberex.kalkan.pcsc.tokens.EToken72K;
import kz.gov.quaberex.kalkan.pcsc.tokens.JaCarta;
import kz.gov.quaberex.kalkan.pcsc.tokens.KZIDCard;
import kz.gov.quaberex.kalkan.pcsc.tokens.Kaztoken;

public enum TokenDispatcher {
    INSTANCE;
    
    public static final String JACARTA = "AKJaCartaStore";
    public static final String KAZTOKEN = "AKKaztokenStore";
    public static final String KZIDCARD = "AKKZIDCardStore";
    public static final String KORGANS = "AKKorganSStore";
    public static final String ETOKEN72K = "AKEtoken72KStore";
    public static final String ETOKEN5110 = "AKEtoken5110Store";
    public static final String AKEY = "AKAKEYStore";
    
    public static final Map<Integer, String> storeTypesMap = new HashMap<Integer, String>();
    
    private Map<String, AKToken> tokenMap;
    
    private TokenDispatcher(){
        this.tokenMap = new HashMap<String, AKToken>();
    }
    
    /**
     * Any existing entry for tName is removed first, so each call replaces it with a fresh token.
     * Types are matched ignoring case. A type that matches no branch returns null and leaves no
     * entry for tName, and a null tType throws NullPointerException.
     */
    @Deprecated
    public AKToken instantiateToken(String tType, String tName, String pin) throws KalkanException{
        AKToken token = this.tokenMap.get(tName);
        if(token != null){
            tokenMap.remove(tName);
            token = null;
        }
        
        if(token == null){            
            if(tType.equalsIgnoreCase(KAZTOKEN)){
                token = new Kaztoken(tName, pin);
                tokenMap.put(tName, token);
            }else if(tType.equalsIgnoreCase(KZIDCARD)){
                token = new KZIDCard(tName, pin);
                tokenMap.put(tName, token);
            }else if(tType.equalsIgnoreCase(ETOKEN72K)){
                token = new EToken72K(tName, pin);
                tokenMap.put(tName, token);
            }else if(tType.equalsIgnoreCase(ETOKEN5110)){
                token = new EToken5110(tName, pin);
                tokenMap.put(tName, token);
            }else if(tType.equalsIgnoreCase(JACARTA)){
                token = new JaCarta(tName, pin);
                tokenMap.put(tName, token);
            }else if(tType.equalsIgnoreCase(AKEY)){
            	 token = new AKey(tName, pin);
                 tokenMap.put(tName, token);
            }
        }
        
        return token;
    }

    /**
     * Passes the card's type and terminal name through. A null password becomes a null pin;
     * otherwise the chars are copied into a String.
     */
    public AKToken instantiateToken(Smartcard smartcard, char[] password) throws KalkanException {
    	return this.instantiateToken(smartcard.getType(), smartcard.getTerminalName(),
    			password == null ? null : new String(password));
    }

    public AKToken getToken(String tName) throws KalkanException{
        AKToken token = this.tokenMap.get(tName);
        
        // An absent terminal name is reported as a KalkanException with PCSCCode.CARD_EXCEPTION
        // instead of returning null.
        if(token == null) throw new KalkanException("Token (" + tName + ") is not available", PCSCCode.CARD_EXCEPTION);
        
        return token;
    }
    
    public void removeToken(String tName){
        // An unknown name gives null, which the overload below ignores.
        AKToken token = this.tokenMap.get(tName);
        this.removeToken(token);
    }
    
    public void removeToken(AKToken token){
        if(token != null) {
            // The entry is removed by the token's own name from getTName, not by the name a caller
            // looked it up with.
            token.disconnect();
            this.tokenMap.remove(token.getTName());
        }        
    }

}
