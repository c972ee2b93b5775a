package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;

import javax.smartcardio.Card;
import javax.smartcardio.CardChannel;
import javax.smartcardio.CardException;
import javax.smartcardio.CardTerminal;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;
import javax.smartcardio.TerminalFactory;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;

/**
 * Abstract class for token creation and working with keys
 * 
 */
public abstract class AKToken {
	
	/** Status word string constant */
	public static final String SW = "SW";
	/** Constant string represents number of remaining attempts */
	public static final String RETRY_COUNT = "RetryCount";
	/** Constant string represents algorithm type modes */
	public static final String GOST = "GOST";
    public static final String GOST512 = "GOST512";
    public static final String RSA = "RSA";
    
    /** Response APDU */
	protected ResponseAPDU respApdu;
	/** Send APDU */
	protected CommandAPDU capdu;
	/** PC/SC card */
	protected Card sc;
	/** PC/SC card terminal channel */
	protected CardChannel ch;
	/** Token hardware Id */
	protected String tokenId;
	/** People card terminal (PC/SC) name */
	protected String tName;
	/** People public access code */
	protected String pin;
	/** Information from public part of eToken */
	protected Map<String,String> infoMap = new HashMap<String,String>();
	
	/** Maximum allowed certificate size */
	static final int MAX_GZCERT_SIZE = 2048;

	/**
	 * Abstract class constructor
	 * 
	 * @param tName	- People card terminal (PC/SC) name
	 * @param pin	- People public access code
	 * @throws KalkanException 
	 */
	public AKToken(String tName, String pin) throws KalkanException {
		this.tName = tName;
		this.pin = pin;
	}
	
	/**
	 * Connects to token
	 * 
	 * @throws KalkanException	- exception of create
	 */
	protected void connect() throws KalkanException {
        TerminalFactory factory = TerminalFactory.getDefault();		
		// The terminal is looked up by its exact name; a null result is turned into a
		// CardException below.
		CardTerminal terminal = factory.terminals().getTerminal(tName);
        try {
            if (terminal == null) {
            	throw new CardException(tName + " not found!");
            }
            if (terminal.isCardPresent() == false) {
            	throw new CardException("Card not found!");
            }
            // T=0 is tried first, and T=1 is used only if that connection fails.
            try {
                sc = terminal.connect("T=0");
            } catch (CardException ce) {
                sc = terminal.connect("T=1");
            }
            ch = sc.getBasicChannel();
        } catch (CardException ex) {			
        	throw new KalkanException(ex, PCSCCode.CARD_EXCEPTION);
        }
    }

	/**
	 * Disconnects from token
	 */	
	public abstract void disconnect();

	/**
	 * Verify People Card Pin.
	 * 
	 * @param pin	- Pin code
	 * @throws KalkanException	- exception in case if verifying is failure
	 */
	protected abstract void verifyPin(String pin) throws KalkanException;

	/**
	 * This function reads a public part of the key specified by keyId, of the
	 * algorithm specified by algName parameter.
	 * 
	 * @param algName	- Algorithm of the key(GOST/GOST512/RSA)
	 * @param keyId	- Identifier that will be found
	 * @return Public part of key for verification
	 * @throws KalkanException	- exception in case if an assembly of certificate is failure
	 */
	public abstract byte[] getPublicKey(String algName, byte keyId) throws KalkanException;

	/**
	 * Creates an electronic signature from the incoming data  into hash
	 * mechanism that specified with algName parameter(GOST28147/GOST3411/RSA)
	 * 
	 * @param algName	- Mode of signature(GOST/GOST12-512/RSA)
	 * @param data	- Data that will be signed
	 * @param keyId	- Key that will be used to sign data
	 * @return Signature of data
	 * @throws KalkanException	- exception in case if an assembly of signature is failure
	 */
	public abstract byte[] sign(String algName, byte[] data, byte keyId) throws KalkanException;
	
	/**
	 * Set a certificate chain to user token
	 * @param id - alias
	 * @param cert - certificate
	 * @throws KalkanException	- exception in case if certificate is not converted
	 */
	public abstract void setCertificate(String id, byte[] cert) throws KalkanException;

	/**
	 * Generate a new key pair and set self-signed certificate chain
	 * @param algName - RSA or GOST
	 * @param alias - alias
	 * @param re - login needed
	 * @param keyLen - length in bits
	 * @return compatible signature algorithm
	 * @throws KalkanException	- exception in case if certificate is not converted
	 */
	public abstract byte generateKeyPair(String algName, String alias, boolean re, int keyLen) throws KalkanException;

	
	/**
	 * Returns a certificate chain for the id
	 * 
	 * @param id	- Identifier of that will be found
	 * @return Chain of certificates
	 * @throws KalkanException	- exception in case if generating of certificate chain is failure
	 */
	public abstract byte[] getCertificate(String id) throws KalkanException;

	/**
	 * Returns all ids list.
	 * 
	 * @return The map of all aliases and their Id-s
	 * @throws KalkanException	- exception in case if generating of identifiers is failure
	 */
	public abstract Map<String, Byte> getAliases() throws KalkanException;

	/**
	 * Gets the key with given ID.
	 * 
	 * @param id	- Identifier of the key that will be found
	 * @return  Private key for given ID
	 * @throws KalkanException	- exception in case if an access to key is denied
	 */
	public abstract PrivateKey getKey(String id) throws KalkanException;

	/**
	 * Deletes the entry with given ID.
	 * 
	 * @param id	- Identifier of the key that will be deleted
	 * @throws KalkanException	- exception in case if an access to key is denied
	 */	
	public abstract void deleteEntry(String id) throws KalkanException;	
	
	/**
	 * Gets len random bytes from card
	 * 
	 * @param len	- number of bytes
	 * @return  random data
	 */	
	public abstract byte[] getRandom(int len);

	/**
	 * Change People card pin
	 * 
	 * @param pinType	- Pin code type
	 * @param pin	- New pin code
	 * @throws KalkanException	- exception in case of pin code changing
	 */			
	public abstract void changePin(byte pinType, String pin) throws KalkanException;

	/**
	 * @param key the field of public part info to get
	 * @return value of the field
	 */
	public String getPublicPartInfo(String key) {
		return infoMap.get(key);
	}

	public String getTokenId() {
		return tokenId;
	}

	public String getTName() {
		return tName;
	}
	
	/**
	 * @param pin the pin to set
	 */
	public void setPin(String pin) {
		this.pin = pin;
	}	
	
	/**
	 * This function allow to write binary information to the current file.
	 * 
	 * @param data	- Byte array to write information
	 * @param offset	- Offset for writing
	 * @param size	- Length of data for writing
	 * @throws KalkanException	- exception in case of data writing
	 * @throws CardException 
	 */	
	protected void writeBinary(byte[] data, short offset, short size) throws CardException, KalkanException {
		byte[] writeFile = null;
		ByteBuffer bb = ByteBuffer.allocate(2);
 		short indx = 0;
		byte hioffset, looffset;		
		// Data goes out in UPDATE BINARY chunks of at most 255 bytes; for example size 600 sends
		// 255, 255 and 90.
		while(indx <= size-1) {
			bb.clear();
			// The offset is split big-endian into P1 and P2 for each chunk, so it must fit in a
			// short.
			bb.putShort(offset);
			hioffset = bb.get(0);
			looffset = bb.get(1);		
			if((indx+0xff) <= size) {
				// A full chunk needs 5 header bytes plus 255 data bytes, which is 260 bytes
				// (0x104).
				writeFile = new byte[0x104];
				writeFile[4] = (byte)0xff;
				System.arraycopy(data, indx, writeFile, 5, 0xff);
				indx += 0xff;
				// The offset only has to advance after a full chunk, because a partial chunk is
				// always the last one.
				offset += 0xff;
			}else {
				writeFile = new byte[size-indx+5];
				writeFile[4] = (byte)(size-indx);
				System.arraycopy(data, indx, writeFile, 5, size-indx);
				indx = size;
			}
			writeFile[0] = 0x00;
			writeFile[1] = (byte) 0xD6; //INS: UPDATE BINARY
			writeFile[2] = hioffset;
			writeFile[3] = looffset;
			capdu = new CommandAPDU(writeFile);
	        respApdu = ch.transmit(capdu);
	        // Any status word other than 0x9000 stops the write, and the SW is attached to the
	        // exception.
	        if (respApdu.getSW() != 0x9000) {
	    		throw new KalkanException(PCSCCode.WRITE_BINARY)
	    			.set(SW, respApdu.getSW());
	        }
		}
	}
	
	/**
	 * This function allow to read binary information from the current file.
	 * 
	 * @param offset	- Offset for reading
	 * @param size	- Length of data for reading
	 * @return read data
	 * @throws KalkanException	- exception in case of data reading
	 * @throws CardException 
	 */		
	protected byte[] readBinary(short offset, short size) throws CardException, KalkanException {
		byte[] ret = new byte[size];
 		short indx = 0;
		// This is a READ BINARY header whose P1, P2 and Le bytes are filled in for each chunk.
		byte[] readFile = {(byte) 0x00,(byte) 0xB0,0,0,0};
		ByteBuffer bb = ByteBuffer.allocate(2);
		while(indx < size) {
			bb.clear();
			bb.putShort(offset);
			readFile[2] = bb.get(0); //hioffset
			readFile[3] = bb.get(1); //looffset		
			// Reads are requested in chunks of at most 255 bytes, and the final chunk asks only
			// for what is left.
			if((indx+0xff) <= size) {
				readFile[4] = (byte)0xff;
				// The offset moves by the requested 255 bytes rather than by the length actually
				// returned.
				offset += 0xff;
			}else {
				readFile[4] = (byte)(size-indx);
			}
	        respApdu = ch.transmit(new CommandAPDU(readFile));
	        if (respApdu.getSW() != 0x9000) {
	    		throw new KalkanException(PCSCCode.READ_BINARY)
	    			.set(SW, respApdu.getSW());
	        }
	        byte[] data = respApdu.getData();
	        // The index advances by the number of bytes returned; if a response would overflow the
	        // buffer, arraycopy throws.
	        if(data != null) {
	        	int len = data.length;
	        	System.arraycopy(data, 0, ret, indx, len);
	        	indx += len;
	        }
	    }
		return ret;
	}	

}
