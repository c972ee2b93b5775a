/*
 * Drives a PC/SC identity card over APDUs as a token with up to four RSA and two GOST key slots.
 * It reads public keys, signs, generates key pairs and stores gzip-packed certificates. The
 * constructor connects and reads the card identifier into tokenId. It then probes the key slots in
 * pairs and registers an alias (prefix plus tokenId) for each pair that answers. Finally it fills
 * infoMap with the holder's name and IIN. Every card command goes through the shared capdu,
 * respApdu and channel fields, and most operations first select the master file and then the
 * directory or file they need, because an earlier call may have left another one current.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.PrivateKey;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import javax.smartcardio.CardException;
import javax.smartcardio.CommandAPDU;
import javax.smartcardio.ResponseAPDU;

import kz.gov.quaberex.kalkan.exception.KalkanException;
import kz.gov.quaberex.kalkan.exception.PCSCCode;
import kz.gov.quaberex.kalkan.pcsc.AKGOST3410_2015PrivateKey;
import kz.gov.quaberex.kalkan.pcsc.AKRSAPrivateKey;
import kz.gov.quaberex.kalkan.pcsc.parsers.DG11Parser;
import kz.gov.quaberex.kalkan.util.Arrays;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

public final class KZIDCard extends AKToken {

	/**
	 * Alias prefixes; the full alias appends tokenId. getKey needs the exact full string, while
	 * the key generation helpers match only the prefix.
	 */
	private static final String RSA2048ALIAS1 = "RSA1";
	private static final String RSA2048ALIAS2 = "RSA2";
        private static final String RSA2048ALIAS3 = "RSA3";
        private static final String RSA2048ALIAS4 = "RSA4";
	private static final String GOSTALIAS1 = "GOST1";
        private static final String GOSTALIAS2 = "GOST2";
        /**
         * Maps a full alias to its card key id. The constructor fills it only for slot pairs whose
         * two public keys both read.
         */
        private Map<String, Byte> aliases = null;
        /**
         * Maps a key id to the two-byte id of its certificate file under directory 0801. Ids 0x87,
         * 0x89 and 0x01 share file 0101, and 0x88, 0x8A and 0x02 share file 0102, so those keys
         * read and overwrite the same certificate.
         */
        private static final Map<Byte, byte[]> certByKey = new HashMap<Byte,byte[]>();
        static {
            certByKey.put((byte)0x87, new byte[]{0x01, 0x01});
            certByKey.put((byte)0x88, new byte[]{0x01, 0x02});
            certByKey.put((byte)0x89, new byte[]{0x01, 0x01});
            certByKey.put((byte)0x8A, new byte[]{0x01, 0x02});
            certByKey.put((byte)0x01, new byte[]{0x01, 0x01});
            certByKey.put((byte)0x02, new byte[]{0x01, 0x02});
        }

	/**
	 * Root file, selected with type 0 before stepping down to a directory or elementary file.
	 */
	private static final byte[] MF = {(byte) 0x3F, (byte) 0x00};
	private static final byte[] IIN_EF = {(byte) 0x03, (byte) 0x01};
	private static final byte[] DG11_EF = {(byte) 0xA0, 0,0,0x02,0x47,0x10, 1}; // AID
	/**
	 * Directory holding the key objects, selected with type 1 before key reads, signing and key
	 * generation.
	 */
	private static final byte[] SDO_DF = {(byte) 0x01, (byte) 0x01};
	
	/**
	 * 
	 * @param tName - название терминала ридера PC/SC
	 * @param pin - PIN
	 * @throws KalkanException
	 */
	public KZIDCard(String tName, String pin) throws KalkanException {
		super(tName, pin);
		connect();
		
		try {
			// GET DATA expecting 9 bytes; any status other than 0x9000 is reported as
			// NOT_KZIDCARD.
			capdu = new CommandAPDU(0x00, 0xCA, 0xDF, 0x01, 9);
			
			respApdu = ch.transmit(capdu);
			if (respApdu.getSW() != 0x9000) {
				throw new KalkanException(PCSCCode.NOT_KZIDCARD);
			}
			
			// The token id is the hex form of the returned bytes, so 9 bytes give 18 characters.
			// It is appended to every alias.
			this.tokenId = Hex.encodeStr(respApdu.getData());
		} catch (CardException ce) {
			throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
		}
                
                aliases = new HashMap<String, Byte>();
                
                // Each pair is probed as a unit. If either key fails with INVALID_PUBKEY, neither
                // alias of that pair is added; any other error aborts construction.
                try {
                    getPublicKey("RSA", (byte)0x87); // 135
                    getPublicKey("RSA", (byte)0x88); // 136
                    this.aliases.put(RSA2048ALIAS1 + this.tokenId,(byte)0x87);
                    this.aliases.put(RSA2048ALIAS2 + this.tokenId,(byte)0x88);
                } catch (KalkanException e) {
                    if (e.getErrorCode() == PCSCCode.INVALID_PUBKEY)
                        debugOut("There are no RSA keys!");
                    else
                        throw e;
                }
                
                try {
                    getPublicKey("RSA", (byte)0x89);
                    getPublicKey("RSA", (byte)0x8A);
                    this.aliases.put(RSA2048ALIAS3 + this.tokenId,(byte)0x89); // 137
                    this.aliases.put(RSA2048ALIAS4 + this.tokenId,(byte)0x8A); // 138
                } catch (KalkanException e) {
                    if (e.getErrorCode() == PCSCCode.INVALID_PUBKEY)
                        debugOut("There are no additional SDOs!");
                    else
                        throw e;
                }
                
                try {
                    getPublicKey("GOST512", (byte)0x01);
                    getPublicKey("GOST512", (byte)0x02);
                    this.aliases.put(GOSTALIAS1 + this.tokenId,(byte)0x01);
                    this.aliases.put(GOSTALIAS2 + this.tokenId,(byte)0x02);
                } catch (KalkanException e) {
                    if (e.getErrorCode() == PCSCCode.INVALID_PUBKEY)
                        debugOut("There are no GOST keys!");
                    else
                        throw e;
                }
                
                // getFullName runs first and selects by AID, so getIIN reselects the master file
                // before reading its own file.
                infoMap.put("FULLNAME", getFullName());
                infoMap.put("IIN", getIIN());
		
		// A null PIN skips verification here. getKey and generateKeyPair verify this.pin again
		// later and throw for null.
		if (pin != null) 
			verifyPin(pin);
	}
        
	@Override
	protected void verifyPin(String pin) throws KalkanException {
		// The PIN must encode to exactly 4 bytes in the default charset; a null PIN is also
		// rejected here.
		if (pin == null || pin.getBytes().length != 4)
			throw new KalkanException("Pin length != 4", PCSCCode.INVALID_PIN_VALUE);
		// The PIN field is 8 bytes prefilled with 0x30. The PIN bytes overwrite the first four, so
		// "1234" is sent as 31 32 33 34 30 30 30 30.
		byte[] pinb = {(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30,(byte)0x30};
		try {
			selectFile(0, false, MF);
			System.arraycopy(pin.getBytes(), 0, pinb, 0, 4);
			capdu = new CommandAPDU(0x00, 0x20, 0x00, 0x02, pinb);
			respApdu = ch.transmit(capdu);
			if (respApdu.getSW() != 0x9000) {
				String sw = Integer.toHexString(respApdu.getSW());
				// SW1 0x63 means a wrong PIN with retries left; for example, 0x63C2 gives a retry
				// count of 2. 0x6983 and 0x6984 are reported as a blocked PIN, and any other
				// status as a wrong PIN with the status attached.
				if (respApdu.getSW1() == 0x63) {
					// число оставшихся попыток - младшая тетрада SW2
					int retryCount = respApdu.getSW2() & 0x0F;
					throw new KalkanException(PCSCCode.WRONG_PIN).set(RETRY_COUNT, retryCount).set(SW, sw);
				}
				else if (respApdu.getSW() == 0x6983 || respApdu.getSW() == 0x6984)
					throw new KalkanException(PCSCCode.BLOCKED_PIN);
				else
					throw new KalkanException(PCSCCode.WRONG_PIN).set(SW, sw);
			}
			debugOut("verification... ok!");
		} catch (CardException ce) {
			throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
		}
	}
	
	/**
	 * Returns the 256 bytes that follow a 15-byte header in the card's response. A response of any
	 * other size throws INVALID_PUBKEY.
	 */
	private byte[] getPublicKeyRSA(byte keyId) throws CardException, KalkanException {
		debugOut("Get RAW RSA public key");
		byte[] publicKey = new byte[256];

                // The high bit is dropped for the object reference, so 0x87 becomes 0x07 and 0x8A
                // becomes 0x0A.
                byte sdoId = (byte)(keyId & 0x7F);
		// Fixed command in which only index 9 varies, carrying sdoId.
		byte[] rsaModulus = {0x00,(byte)0xCB,0x3F,(byte)0xFF,0x0B,0x4D,0x09,(byte)0xFF,(byte)0xA0,sdoId,0x05,0x7f,0x49,0x02,(byte)0x81,0x00};
		/*
		 * Для sdoId 0x06 директория SDO не выбирается.
		 */
		if (sdoId != 0x06)
                    selectFile(1, false, SDO_DF);

		capdu = new CommandAPDU(rsaModulus);
		
		respApdu = ch.transmit(capdu);
		
		
		if (respApdu.getSW() != 0x9000)
			throw new KalkanException(PCSCCode.INVALID_PUBKEY).set(SW, respApdu.getSW());

		byte[] publicKeyRaw = respApdu.getData();
		
		// For example, a 271-byte response leaves exactly 256 key bytes; 270 or 272 bytes fail.
		int rawKeyLength = publicKeyRaw.length - 15;
		if (rawKeyLength != publicKey.length) {
			debugOut("Incorrect key length: "+rawKeyLength);
			throw new KalkanException(PCSCCode.INVALID_PUBKEY);
		}
		System.arraycopy(publicKeyRaw, 15, publicKey, 0, publicKey.length);
		return publicKey;
	}
	
	/**
	 * Takes 128 bytes from offset 12 of the response and reverses the byte order inside each
	 * 64-byte half, keeping the halves in place.
	 */
	private byte[] getPublicKeyGOST(byte keyId) throws CardException, KalkanException {
		debugOut("Get RAW GOST public key");
                
                selectFile(1, false, SDO_DF);
                
		// Fixed command with keyId at index 9. Unlike the RSA path, the id is sent without
		// masking.
		byte[] publicKeyGostAPDU = {0x00,(byte)0xCB,0x3F,(byte)0xFF,0x0B,0x4D,0x09,(byte)0xFF,(byte)0xA2,keyId,0x05,0x7f,0x4e,0x02,(byte)0x86,0x00}; 
		byte[] publicKey = new byte[128];
		
		capdu = new CommandAPDU(publicKeyGostAPDU);
		respApdu = ch.transmit(capdu);
		
		if (respApdu.getSW() != 0x9000)
			throw new KalkanException(PCSCCode.INVALID_PUBKEY).set(SW, respApdu.getSW());

		byte[] publicKeyRaw = new byte[128];
		System.arraycopy(respApdu.getData(), 12, publicKeyRaw, 0, 128);
		// For example, raw byte 63 becomes publicKey[0] and raw byte 64 becomes publicKey[127].
		for (int i = 0; i < 64; i++)
			publicKey[i] = publicKeyRaw[63-i];
		for (int i = 0; i < 64; i++)
			publicKey[i+64] = publicKeyRaw[127-i];
		return publicKey;
	}

	@Override
	public byte[] getPublicKey(String algName, byte keyId) throws KalkanException {
		byte[] ret = null;
		try {
			// The master file is selected first so each helper starts from the root. An algorithm
			// name other than GOST512 or RSA reads no key and returns null.
			selectFile(0, false, MF);
			if (algName.equals("GOST512"))
				ret = getPublicKeyGOST(keyId);
			else if (algName.equals("RSA"))
				ret = getPublicKeyRSA(keyId);
			return ret;
		} catch (CardException e) {
			throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
		}
	}

	/**
	 * Sets the key environment to keyId, then sends the data; the card's response data is returned
	 * as the signature.
	 */
	private byte[] signRSA(byte[] data, byte keyId) throws CardException, KalkanException {
		debugOut("RSA signing");

		selectFile(1, false, SDO_DF);
		capdu = new CommandAPDU(0x00, 0x22, 0x41 ,0xA4, new byte[]{(byte)0x95, 0x01, 0x40, (byte)0x84, 0x01, keyId, (byte)0x80, 0x01, 0x02});
		System.out.println(respApdu = ch.transmit(capdu));
		
		if (respApdu.getSW() != 0x9000)
                {       //ID-Card 2020
                    // Only status 0x6A80 triggers a retry with the high bit cleared (0x88 becomes
                    // 0x08); any other status fails at once.
                    if(respApdu.getSW() == 0x6a80){
                        byte sdokey = (byte)(keyId & 0x7F);
                        capdu = new CommandAPDU(0x00, 0x22, 0x41, 0xA4, new byte[]{(byte)0x95, 0x01, 0x40, (byte)0x84, 0x01, sdokey, (byte)0x80, 0x01, 0x02});
                        respApdu = ch.transmit(capdu);
                        if (respApdu.getSW() != 0x9000 )
                            throw new KalkanException("Signing with ID-Card of 2020 failed.",PCSCCode.SIGN_FAILURE).set(SW, respApdu.getSW());
                    }
                    else    
                        throw new KalkanException(PCSCCode.SIGN_FAILURE).set(SW, respApdu.getSW());
                }
		

		// Sent only after the key environment has been accepted, in one command without chaining.
		capdu = new CommandAPDU(0x00, 0x88, 0x02, 0x00, data);
		
		respApdu = ch.transmit(capdu);
		
		if (respApdu.getSW() != 0x9000)
			throw new KalkanException(PCSCCode.SIGN_FAILURE).set(SW, respApdu.getSW());
		
		return respApdu.getData();
	}
        
        /**
         * Selects the GOST key, sends the data through Arrays.invert, then reorders the 128-byte
         * answer the same way as getPublicKeyGOST.
         */
        private byte[] signGOST(byte[] data, byte keyId) throws CardException, KalkanException {
		debugOut("GOST signing");

                selectFile(1, false, SDO_DF);
                
                // Выбираем ключ
		capdu = new CommandAPDU(0x00, 0x22, 0x41, 0xB6, new byte[]{(byte)0x95, 0x01, 0x40, (byte)0x84, 0x01, keyId, (byte)0x80, 0x01, 0x74});
		System.out.println(respApdu = ch.transmit(capdu));
		
                // Подпись данных, подпись приходит в ответе
		capdu = new CommandAPDU(0x00, 0x2A, 0x9E, 0x9A, Arrays.invert(data));

		System.out.println(respApdu = ch.transmit(capdu));
		
		if (respApdu.getSW() != 0x9000)
			throw new KalkanException(PCSCCode.SIGN_FAILURE).set(SW, respApdu.getSW());

		// The response must hold at least 128 bytes. Each half is byte-reversed, so raw[0] ends up
		// at gostSign[63].
		byte[] gostSignRaw = respApdu.getData();
		byte[] gostSign = new byte[128];
		for (int i = 0; i < 64; i++)
			gostSign[i] = gostSignRaw[63-i];
		for (int i = 0; i < 64; i++)
			gostSign[i+64] = gostSignRaw[127-i];
		return gostSign;
	}

	@Override
	public byte[] sign(String algName, byte[] data, byte keyId) throws KalkanException {
		byte[] ret = null;
		try {
			// Uses the same dispatch as getPublicKey: the master file comes first, and an unknown
			// algorithm name returns null.
			selectFile(0, false, MF);
			if (algName.equals("GOST512"))
				ret = signGOST(data, keyId);
			else if (algName.equals("RSA"))
				ret = signRSA(data, keyId);
			return ret;
		} catch (CardException e) {
			throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
		}
	}
        
        /**
         * Matches the alias by prefix only, so "RSA3" followed by anything selects 0x89. It
         * generates the pair in the SDO directory and returns the slot id.
         */
        private byte genKeyPairRSA(String alias, boolean isXch) throws KalkanException, CardException {
            debugOut("RSA key pair generation");
            byte ret = 0x00;
            if(alias.startsWith(RSA2048ALIAS1))
                    ret = (byte)0x87;
            else if (alias.startsWith(RSA2048ALIAS2))
                    ret = (byte)0x88;
            else if (alias.startsWith(RSA2048ALIAS3))
                    ret = (byte)0x89;
            else if (alias.startsWith(RSA2048ALIAS4))
                    ret = (byte)0x8A;
            else
                throw new KalkanException("Non-existent alias: " + alias, PCSCCode.GENKEYPAIR_FAILURE);
            selectFile(1, false, SDO_DF);
            // The slot id is the last data byte. On 0x6A80 it is resent with the high bit cleared,
            // as in signRSA.
            capdu = new CommandAPDU(0x00, 0x46, 0x02, 0x00, new byte[]{(byte)0xA4, 0x03, (byte)0x84, 0x01, ret });

            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000)
            {
                //ID-Card 2020
                if(respApdu.getSW() == 0x6a80){
                    byte sdokey = (byte)(ret & 0x7F);
                    capdu = new CommandAPDU(0x00, 0x46, 0x02, 0x00, new byte[]{(byte)0xA4, 0x03, (byte)0x84, 0x01, sdokey });
                    respApdu = ch.transmit(capdu);
                    if (respApdu.getSW() != 0x9000 )
                        throw new KalkanException("Generation with ID-Card of 2020 failed.",PCSCCode.GENKEYPAIR_FAILURE).set(SW, respApdu.getSW());
                }
                else    
                    throw new KalkanException(PCSCCode.GENKEYPAIR_FAILURE).set(SW, respApdu.getSW());
            }
            return ret;
        }
        
        /**
         * Works like the RSA path but with template tag 0xB6 and no retry; ids 0x01 and 0x02
         * already have the high bit clear.
         */
        private byte genKeyPairGOST(String alias) throws KalkanException, CardException {
            debugOut("GOST key pair generation");
            byte ret;
            if(alias.startsWith(GOSTALIAS1))
                    ret = (byte)0x01;
            else if(alias.startsWith(GOSTALIAS2))
                    ret = (byte)0x02;
            else
                throw new KalkanException("Non-existent alias: " + alias, PCSCCode.GENKEYPAIR_FAILURE);
            // As in the RSA path, the key is generated in the SDO directory that reading and
            // signing use.
            selectFile(1, false, SDO_DF);
            capdu = new CommandAPDU(0x00, 0x46, 0x02, 0x00, new byte[]{(byte)0xB6, 0x03, (byte)0x84, 0x01, ret });

            respApdu = ch.transmit(capdu);
            if (respApdu.getSW() != 0x9000)
                throw new KalkanException(PCSCCode.GENKEYPAIR_FAILURE).set(SW, respApdu.getSW());
            
            return ret;
        }
        
	@Override
	public byte generateKeyPair(String algName, String alias, boolean isXch, int keyLength) throws KalkanException {
		// The stored PIN is checked on every call, so a null or wrong PIN throws before any
		// generation command is sent.
		verifyPin(this.pin);
                byte ret;
                try {
                    // The returned value is the slot id. The alias map is not changed here.
                    if (algName.equals("GOST512"))
                        ret = genKeyPairGOST(alias);
                    else if (algName.equals("RSA"))
                        ret = genKeyPairRSA(alias, isXch);
                    else
                        throw new KalkanException(PCSCCode.UNKNOWN_ALGORITHM);

                } catch (CardException e) {
                        throw new KalkanException(e, PCSCCode.CARD_EXCEPTION);
                }		
                
                return ret; 
	}

	@Override
	public void changePin(byte type, String pin) throws KalkanException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	@Override
	public void deleteEntry(String alias) throws KalkanException {
		throw new UnsupportedOperationException("Not supported yet.");
	}

	private void debugOut(String s) {
		// Every diagnostic goes to standard output with this prefix.
		System.out.println("[KZ ID CARD]> "+s);
	}
	
	/**
	 * Отсоединяемся от карты
	 */
	@Override
	public void disconnect() {
		try {
			// Passing false releases the card without resetting it. A CardException is printed,
			// not thrown.
			if (sc != null)
				sc.disconnect(false);
		} catch (CardException e) {
			debugOut(e.getMessage());
		}
	}

        /**
         * The file layout is a 2-byte length at offset 0 followed by that many data bytes from
         * offset 2. The data bytes are gunzipped when they form valid gzip.
         */
        private byte[] getCertificate(byte fileId) throws KalkanException {
            byte[] ret = null;
            debugOut("Get certificate");
            try {
                selectFile(0, false, MF);
                selectFile(1, false, new byte[]{0x08,0x01});
                // certByKey picks one of the two certificate files; for example, 0x8A selects
                // 0102.
                selectFile(2, false, certByKey.get(fileId) );
                capdu = new CommandAPDU(0x00,0xB0,0x00,0x00,2);
                respApdu = ch.transmit(capdu);
                System.out.println(respApdu);
                ByteBuffer bb = ByteBuffer.allocate(2);
                bb.put(respApdu.getData());
                // ByteBuffer reads big-endian, so bytes 01 2C give 300. A length of zero means the
                // slot holds no certificate, and null is returned.
                short certSize = bb.getShort(0);
                
                if (certSize == 0)
                    return null;
                
                debugOut("certsize = " + certSize);
                byte[] certificate = readBinary((short)2,certSize);
                ByteArrayOutputStream ungzbaos = new ByteArrayOutputStream();
                ByteArrayInputStream gzbais = new ByteArrayInputStream(certificate);
                try {
                    debugOut("UnGZipping certificate");
                    GZIPInputStream gzin = new GZIPInputStream(gzbais);
                    for (int c = gzin.read(); c != -1; c = gzin.read()) {
                        ungzbaos.write(c);
                    }
                    gzin.close();
                    gzbais.close();
                    ungzbaos.close();
                    ret = ungzbaos.toByteArray();
                } catch (IOException ioe) {
                    // If the bytes are not gzip, they are returned as read, so both packed and
                    // unpacked certificates come back.
                    ret = certificate;  // trying to get it without UnZipping
                }
            } catch (CardException ce) {
                    throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
            }
            return ret;
        }


    /**
     * Writes the layout getCertificate reads. The certificate is gzipped and rejected if the
     * packed size exceeds MAX_GZCERT_SIZE. The 2-byte big-endian length then goes to offset 0 with
     * UPDATE BINARY, and the packed bytes follow from offset 2.
     */
    private void setCertificate(byte fileId, byte[] certificate) throws KalkanException, CardException {
        debugOut("Set certificate");
        // Упаковываем для ID-Card
        try {
            ByteArrayOutputStream gzbaos = new ByteArrayOutputStream();
            GZIPOutputStream gzout = new GZIPOutputStream(gzbaos);
            gzout.write(certificate);
            gzout.close();
            gzbaos.close();
            byte[] gzcer = gzbaos.toByteArray();

            if (gzcer.length > MAX_GZCERT_SIZE)
                throw new KalkanException(PCSCCode.LARGE_GZCERT).set("MaxGZCertSize", MAX_GZCERT_SIZE).set("CertSize", certificate.length).set("GZCertSize", gzcer.length);
            short certSize = (short)gzcer.length;

            ByteBuffer bb = ByteBuffer.allocate(2);
            bb.putShort(certSize);

            debugOut("Certificate has been GZipped");
            debugOut("was: " + certificate.length + "; now: " + certSize );
            selectFile(0, false, MF);
            selectFile(1, false, new byte[]{0x08,0x01});
            selectFile(2, false, certByKey.get(fileId) );

            capdu = new CommandAPDU(0x00,0xD6,0x00,0x00, new byte[]{bb.get(0),bb.get(1)});
            respApdu = ch.transmit(capdu);

            writeBinary(gzcer, (short)0x02, certSize);

        } catch (IOException ioe) {
                throw new KalkanException(ioe, PCSCCode.IOEXCEPTION);
        }
    }

	@Override
	public void setCertificate(String alias, byte[] certificate) throws KalkanException {
		try {
                    // The alias must be one the constructor registered; its key id chooses the
                    // certificate file.
                    setCertificate(this.aliases.get(alias).byteValue(), certificate);
		} catch (CardException ce) {
			throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
		}
	}

	/**
	 * возвращает сертификат публичного ключа, привязанный к псевдониму
	 * @param alias с помощью этого значения ключ и сертификат ссылаются друг на друга.
	 * @return сертификат в виде DER-последовательности
	 */
	@Override
	public byte[] getCertificate(String alias) throws KalkanException {
            byte[] ret = null;
            // An alias missing from the map returns null without touching the card.
            Byte keyId = aliases.get(alias);
            if (keyId != null)
                ret = this.getCertificate(keyId.byteValue());
            
            return ret;
	}

	@Override
	public Map<String, Byte> getAliases() throws KalkanException {
		// Returns the field itself, so changes made by a caller affect later certificate lookups.
		return this.aliases;
	}
	
	/**
	 * Получение закрытого ключа. Токен будет представлен в виде ключа в контейнере KeyStore
	 * @return PrivateKey
	 * @throws KalkanException 
	 */
	@Override
	public PrivateKey getKey(String alias) throws KalkanException {
                // The PIN is verified before any key object is built. The alias must equal a
                // prefix plus tokenId exactly; otherwise INVALID_PRIVKEY is thrown.
                verifyPin(this.pin);

		PrivateKey ret = null;
                if(alias.equals(RSA2048ALIAS1 + this.tokenId))
			ret = new AKRSAPrivateKey(this, (byte)0x87);
		else if (alias.equals(RSA2048ALIAS2 + this.tokenId))
			ret = new AKRSAPrivateKey(this, (byte)0x88);
                else if (alias.equals(RSA2048ALIAS3 + this.tokenId))
                        ret = new AKRSAPrivateKey(this, (byte)0x89);
                else if (alias.equals(RSA2048ALIAS4 + this.tokenId))
                        ret = new AKRSAPrivateKey(this, (byte)0x8A);
                else if (alias.equals(GOSTALIAS1 + this.tokenId))
			ret = new AKGOST3410_2015PrivateKey(this, (byte)0x01);
                else if (alias.equals(GOSTALIAS2 + this.tokenId))
                        ret = new AKGOST3410_2015PrivateKey(this, (byte)0x02);
                else
			throw new KalkanException(PCSCCode.INVALID_PRIVKEY);

		return ret;
	}

        private String getIIN() throws KalkanException {
            String iin = null;
            
            try {
                selectFile(0, false, MF);

                // Selects elementary file 0301 directly under the master file, then reads 12 bytes
                // and turns them into a String with the default charset.
                respApdu = selectFile(2, false, IIN_EF);

                if (respApdu.getSW() != 0x9000)
                    throw new KalkanException(PCSCCode.SELECT).set(SW, respApdu.getSW());

                capdu = new CommandAPDU(0x00, 0xB0, 0x00, 0x00, 12);
                respApdu = ch.transmit(capdu);

                if (respApdu.getSW() != 0x9000)
                    throw new KalkanException(PCSCCode.READ_BINARY).set(SW, respApdu.getSW());

                byte[] data = respApdu.getData();
                // A response of any other length, including an empty one, is rejected.
                if (data != null && data.length != 12)
                    throw new KalkanException(PCSCCode.INVALID_DATA).set(SW, respApdu.getSW());

                iin = new String(data);

            } catch (CardException ce) {
                throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
            }		

            return iin;
        }

        private String getFullName() throws KalkanException {
                String ret = "";

                try {
                        // Selects the application by AID without first selecting the master file,
                        // then reads up to 256 bytes for DG11Parser.
                        respApdu = selectFile(4, false, DG11_EF);
                        if (respApdu.getSW() != 0x9000)
                                throw new KalkanException(PCSCCode.SELECT).set(SW, respApdu.getSW());

                        capdu = new CommandAPDU(0x00, 0xB0, 0x8B, 0x00, 256);
                        respApdu = ch.transmit(capdu);

                        byte[] data = respApdu.getData();
                        if (data == null)
                                throw new KalkanException(PCSCCode.INVALID_DATA).set(SW, respApdu.getSW());

                        DG11Parser parser = new DG11Parser(data);
                        StringBuilder sb = new StringBuilder();
                        // For example, parts A, B and C give "A B C"; the three parts are also
                        // stored separately in infoMap.
                        ret = sb.append(parser.getLastname()).append(" ").append(parser.getFirstname()).append(" ").append(parser.getSecondname()).toString();
                        
                        infoMap.put("LASTNAME", parser.getLastname());
                        infoMap.put("FIRSTNAME", parser.getFirstname());
                        infoMap.put("MIDDLENAME", parser.getSecondname());
                        
                } catch (CardException ce) {
                        throw new KalkanException(ce, PCSCCode.CARD_EXCEPTION);
                }		

                return ret;
        }
        
    @Override
    public byte[] getRandom(int lc) {
		byte[] ret = null;
		try {
			// Requests 8 bytes from the card. Null comes back on any status other than 0x9000 or
			// on a CardException.
			this.capdu = new CommandAPDU(0x00, 0x84, 0x00, 0x00, 8);
			this.respApdu = this.ch.transmit(this.capdu);
			if (this.respApdu.getSW() == 0x9000)
				ret = this.respApdu.getData();
		} catch (CardException ex) {
		} 
		return ret;
	}
	
	/**
	 * type goes to P1: in the calls here, 0 is used with the master file, 1 for a directory, 2 for
	 * an elementary file and 4 for an AID. P2 0x0C asks for no response data, and the status is
	 * returned for the caller to check.
	 */
	private ResponseAPDU selectFile(int type, boolean isDataNeed, byte[] file) throws CardException {
		capdu = new CommandAPDU(0x00,0xA4,type,isDataNeed ? 0x00 : 0x0C, file);
		return ch.transmit(capdu);
	}
}
