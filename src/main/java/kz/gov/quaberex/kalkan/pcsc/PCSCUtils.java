/*
 * Finds smart cards and tokens in PC/SC readers and classifies them by their answer-to-reset (ATR)
 * bytes. loadSlotList first refreshes the Windows PC/SC context through reflection on JDK-internal
 * classes. It then walks every reader, connects to each card present and looks the card's hex ATR
 * up in a fixed table of storage names. Matching cards are returned as Smartcard values,
 * optionally filtered to one storage name. Errors are printed rather than thrown, so callers may
 * get an empty or partial list.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CardTerminals;
import javax.smartcardio.TerminalFactory;

import kz.gov.quaberex.kalkan.Storage;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

import lombok.NonNull;

public class PCSCUtils {
    /**
     * Maps an ATR hex string to a storage name, and several ATRs can map to the same storage.
     * Lookup is an exact string match, so keys must be written in the same form that Hex.encodeStr
     * produces.
     */
    private final static Map<String, String> ATR_TO_STORAGE = new HashMap<String, String>(); 
    
    static {
    	ATR_TO_STORAGE.put("3b771800004b4153414b4944", Storage.KZIDCARD.getName());
    	ATR_TO_STORAGE.put("3b391900534f4d414453333031", Storage.KZIDCARD.getName());
    	ATR_TO_STORAGE.put("3b391900534f4d414453333033", Storage.KZIDCARD.getName());
    	ATR_TO_STORAGE.put("3b3e9500534f4d412d633030372d44533161", Storage.KZIDCARD.getName());
    	ATR_TO_STORAGE.put("3b3e9500534f4d412d633030372d44533162", Storage.KZIDCARD.getName());
    	ATR_TO_STORAGE.put("3bfa130000900131fe450031807394410000900075", Storage.KZIDCARD.getName());
    	ATR_TO_STORAGE.put("3bfa1800ff8031fe450031807394410000900090", Storage.KZIDCARD.getName());

    	ATR_TO_STORAGE.put("3b88014b415a544f4b454e82", Storage.KAZTOKEN.getName());
    	ATR_TO_STORAGE.put("3b9896004b415a544f4b454e", Storage.KAZTOKEN.getName());
    	ATR_TO_STORAGE.put("3b8880014b5453437781832053", Storage.KAZTOKEN.getName());

    	ATR_TO_STORAGE.put("3bd518008131fe7d8073c82110f4", Storage.ETOKEN_72K.getName());
    	ATR_TO_STORAGE.put("3bdc18ff8191fe1fc38073c821136601061159000128", Storage.JACARTA.getName());
    	
    	ATR_TO_STORAGE.put("3bfc180000813180459067464a00643170c172fee0e2", Storage.AKEY.getName());
    	ATR_TO_STORAGE.put("3bfc180000813180459067464a01037206000000001c", Storage.AKEY.getName());
    	ATR_TO_STORAGE.put("3bfc180000813180459067464a010359040000000035", Storage.AKEY.getName());
    	ATR_TO_STORAGE.put("3b9095801f0399", Storage.AKEY.getName());

    	ATR_TO_STORAGE.put("3bd5180081313a7d8073c8211030", Storage.ETOKEN_5110.getName());
    	ATR_TO_STORAGE.put("3b7f96000080318065b0844150f6120ffe829000", Storage.ETOKEN_5110.getName());
    }
    
    /**
     * A null storageName means no filtering; otherwise only cards whose mapped storage name equals
     * it are returned.
     */
    private static List<Smartcard> loadSlotList(String storageName) {
        List<Smartcard> smartcards = new ArrayList<>();

        try {
            // Runs before terminals are listed so the listing uses a refreshed context on Windows;
            // on other systems it does nothing.
            PCSCUtils.establishNewContext();

            TerminalFactory factory = TerminalFactory.getDefault();
            List<CardTerminal> lReaders = factory.terminals().list();

            for (CardTerminal terminal : lReaders) {
            	String tName = terminal.getName();
            	System.out.println(tName + " is present: " + terminal.isCardPresent());
            	
            	// Readers without a card are skipped; each card present is connected, read and
            	// disconnected in turn.
            	if (terminal.isCardPresent()) {
            		Card card;
            		
            		try {
            			// Tries protocol T=0 first and falls back to T=1. If T=1 also fails, the
            			// CardException leaves the loop and ends the scan with whatever was
            			// collected so far.
            			card = terminal.connect("T=0");
            		}
            		catch (CardException ce) {
            			card = terminal.connect("T=1");
            		}
            		
            		byte[] atrBytes = card.getATR().getBytes();
            		String atrString = Hex.encodeStr(atrBytes);
            		
            		System.out.println(card.getProtocol() + ", ATR: " + atrString);
            		
            		// A card whose ATR is not in the table yields no entry. Two readers holding
            		// the same kind of card yield two entries that differ only by terminal name.
            		String storage = ATR_TO_STORAGE.get(atrString);
            		
            		if (storage != null) {
            			Smartcard smartcard = new Smartcard(storage, tName);
            			
            			if (storageName != null) {
	            			if (storageName.equals(storage)) {
	            				smartcards.add(smartcard);
	            			}
            			}
            			else {
            				smartcards.add(smartcard);
            			}
            		}
            		
            		// Passing false releases the card without resetting it.
            		card.disconnect(false);
            	}
            }

        } catch (Exception e) {
            // A failure while listing terminals or reading any card ends the whole scan, but the
            // cards found so far are still returned.
            System.err.println("Could not load slot list.\n\t" + e);
        }

        return smartcards;
    }
    
    public static List<Smartcard> loadSlotListByStorage(@NonNull String storageName) {
		return loadSlotList(storageName);
    }
    
    public static List<Smartcard> loadSlotList() {
    	return loadSlotList(null);
    }
    
    /**
     * Acts only on Windows, and only when the JDK's PC/SC terminals class already holds a nonzero
     * context id. In that case a new user-scope context replaces the old one. The default
     * factory's cached terminal map and state map are then emptied so no entries tied to the old
     * context remain. Every failure, such as reflective access being refused, is printed and the
     * method returns normally.
     */
    public static void establishNewContext() {
        String osname = System.getProperty("os.name").toLowerCase();

        if (osname.contains("windows")) {
            try {
                Class<?> pcscterminal = Class
                        .forName("sun.security.smartcardio.PCSCTerminals");
                // contextId is read and written as a static field, so the class object passed to
                // getLong and setLong is ignored.
                Field contextId = pcscterminal.getDeclaredField("contextId");
                contextId.setAccessible(true);
                if (contextId.getLong(pcscterminal) != 0L) {
                    Class<?> pcsc = Class
                            .forName("sun.security.smartcardio.PCSC");

                    Method SCardEstablishContext = pcsc
                            .getDeclaredMethod("SCardEstablishContext",
                                    new Class[] { Integer.TYPE });

                    SCardEstablishContext.setAccessible(true);

                    Field SCARD_SCOPE_USER = pcsc
                            .getDeclaredField("SCARD_SCOPE_USER");
                    SCARD_SCOPE_USER.setAccessible(true);

                    // The static SCardEstablishContext is called with the SCARD_SCOPE_USER value,
                    // and its long context handle comes back boxed through reflection.
                    long newId = (Long) SCardEstablishContext.invoke(pcsc,
                            new Object[] { Integer.valueOf(SCARD_SCOPE_USER
                                    .getInt(pcsc)) });

                    contextId.setLong(pcscterminal, newId);

                    TerminalFactory factory = TerminalFactory.getDefault();
                    CardTerminals terminals = factory.terminals();

                    Field fieldTerminals = pcscterminal.getDeclaredField("terminals");
                    fieldTerminals.setAccessible(true);
                    // Map.clear is looked up once and reused for both the terminals map and the
                    // optional state map.
                    Class<?> classMap = Class.forName("java.util.Map");
                    Method clearMap = classMap.getDeclaredMethod("clear");
                    clearMap.invoke(fieldTerminals.get(terminals));
                    
                    
                    Field fieldStateMap = pcscterminal.getDeclaredField("stateMap");
                    fieldStateMap.setAccessible(true);
                    Object fieldStateMapObj = fieldStateMap.get(terminals); 
                    // The state map may be null, and in that case it is left alone.
                    if(fieldStateMapObj != null){
                        clearMap.invoke(fieldStateMapObj);
                    }
                }
            } catch (Exception e) {
                System.err.println("Could not establish new context.\n\t" + e);
            }
        }
    }

}
