/*
 * Holds one GOST public key as raw bytes and converts it between a BLOB with a 16-byte header, an
 * ASN.1 SubjectPublicKeyInfo, and separate X and Y coordinates. Each setter fills keyBlob and
 * bitlen, and for BLOB input also the header fields, then calls updateDependencies to recompute
 * the cached X, Y, whole-key BigInteger and hex string that the getters return. getKey and
 * getKeyASN put a header built from the current fields in front of keyBlob, while getKeySubject
 * wraps keyBlob alone. Because getInstance hands out one shared object, any setter call changes
 * the key seen by every caller.
 */
package kz.gov.quaberex.kalkan.jce.provider;

import java.io.IOException;
import java.math.BigInteger;

import kz.gov.quaberex.kalkan.asn1.ASN1EncodableVector;
import kz.gov.quaberex.kalkan.asn1.ASN1InputStream;
import kz.gov.quaberex.kalkan.asn1.ASN1OctetString;
import kz.gov.quaberex.kalkan.asn1.DERBitString;
import kz.gov.quaberex.kalkan.asn1.DERNull;
import kz.gov.quaberex.kalkan.asn1.DEROctetString;
import kz.gov.quaberex.kalkan.asn1.cryptopro.CryptoProObjectIdentifiers;
import kz.gov.quaberex.kalkan.asn1.cryptopro.GOST3410PublicKeyAlgParameters;
import kz.gov.quaberex.kalkan.asn1.x509.AlgorithmIdentifier;
import kz.gov.quaberex.kalkan.asn1.x509.SubjectPublicKeyInfo;
import kz.gov.quaberex.kalkan.util.ByteUtils;

public class KalkanGOST3410GTPublicKey {

	/**
	 * Created lazily by getInstance; the private constructor leaves that method as the only way to
	 * obtain an object.
	 */
	private static KalkanGOST3410GTPublicKey instance;

	/**
	 * Header defaults that getKey writes until a BLOB overwrites them; setKeyBlob(byte[]) treats
	 * its input as a BLOB only when the first two bytes equal these two values.
	 */
	private byte bType = 0x06;
	private byte bVersion = 0x02;
	private byte[] reserved = new byte[] { 0x00, 0x00 };
	/**
	 * Written into the header by getKey; only a BLOB input replaces these defaults.
	 */
	private int algID = 0xAA3A;
	private int magic = 0x31434500;
	/**
	 * Key length in bits; every setter sets it to keyBlob.length * 8.
	 */
	private int bitlen;
	private byte[] keyBlob;
	/**
	 * Caches derived from keyBlob by updateDependencies; they stay null until a setter runs.
	 */
	private BigInteger keyX = null;
	private BigInteger keyY = null;
	private BigInteger keyBlobBigInt = null;
	private String keyString = null;

	private KalkanGOST3410GTPublicKey() {
	}

	public static KalkanGOST3410GTPublicKey getInstance() {
		if (instance == null) {
			instance = new KalkanGOST3410GTPublicKey();
		}
		return instance;
	}

	/**
	 * The first two bytes choose the format: a BLOB header must start with the same bytes
	 * checkOpenKeyBlob tests, and anything else is taken as a raw key.
	 */
	public void setKeyBlob(byte[] blob) {
		this.bType = blob[0];
		this.bVersion = blob[1];
		// BLOB
		if (this.bType == 0x06 && this.bVersion == 0x02) {
			// These offsets match what getKey writes: reserved at 2-3, algID at 4, magic at 8 and
			// bitlen at 12, then bitlen/8 key bytes from 16. For example, a bitlen of 512 copies
			// bytes 16 to 79.
			this.reserved = ByteUtils.copyByte(blob, 2, 2);
			this.algID = ByteUtils.byteToInt(blob, 4);
			this.magic = ByteUtils.byteToInt(blob, 8);
			this.bitlen = ByteUtils.byteToInt(blob, 12);
			this.keyBlob = new byte[this.bitlen / 8];
			this.keyBlob = ByteUtils.copyByte(blob, 16, this.bitlen / 8);
		} else {
			// RAW KEY: its first two bytes are no header, so getKey writes the BLOB type and
			// version with the 512-bit length of the 64 key bytes.
			this.bType = 0x06;
			this.bVersion = 0x02;
			this.bitlen = 512;
			// A raw input must be at least 66 bytes long for this copy of bytes 2 to 65.
			this.keyBlob = ByteUtils.copyByte(blob, 2, 64);
		}

		updateDependencies();
	}

	/**
	 * The key is the content of the public key bit string, which must itself decode as an ASN.1
	 * OCTET STRING; the header fields keep whatever values they already had.
	 */
	@SuppressWarnings("resource")
	public void setKeyBlob(SubjectPublicKeyInfo subjectPublicKeyInfo) {
		byte[] key = null;
		DERBitString publicKeyBits = subjectPublicKeyInfo.getPublicKeyData();
		ASN1InputStream inputStream = new ASN1InputStream(publicKeyBits.getBytes());
		ASN1OctetString octetString;

		try {
			// A decoded object that is not an OCTET STRING fails this cast with
			// ClassCastException, while a read failure becomes the IllegalArgumentException below.
			octetString = (ASN1OctetString) inputStream.readObject();
		} catch (IOException ex) {
			throw new IllegalArgumentException("error recovering public key");
		}

		key = octetString.getOctets();

		// Every octet becomes key material, so 64 octets give a bitlen of 512.
		this.bitlen = key.length * 8;
		this.keyBlob = new byte[this.bitlen / 8];

		this.keyBlob = ByteUtils.copyByte(key, 0, this.bitlen / 8);

		updateDependencies();
	}

	/**
	 * @return SubjectPublicKeyInfo formatted public key
	 */
	@SuppressWarnings("deprecation")
	public SubjectPublicKeyInfo getKeySubject() {
		// The key goes in as keyBlob alone inside an OCTET STRING, without the header that
		// getKeyASN includes.
		GOST3410PublicKeyAlgParameters algParams = new GOST3410PublicKeyAlgParameters(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004, CryptoProObjectIdentifiers.gostR3411_GT);

		return new SubjectPublicKeyInfo(new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004, algParams.getDERObject()), new DEROctetString(this.keyBlob));
	}

	/**
	 * Builds two elements: an AlgorithmIdentifier with NULL parameters, and a BIT STRING holding
	 * the header plus the key from getKey.
	 */
	public ASN1EncodableVector getKeyASN() {
		ASN1EncodableVector vect = new ASN1EncodableVector();

		AlgorithmIdentifier algid = new AlgorithmIdentifier(CryptoProObjectIdentifiers.gostR3411_94_with_gostR34310_2004, new DERNull());
		DERBitString keyBitStr = new DERBitString(getKey());

		vect.add(algid);
		vect.add(keyBitStr);

		return vect;
	}

	/**
	 * Treats the whole array as key bytes, as the SubjectPublicKeyInfo setter does, and leaves the
	 * header fields unchanged.
	 */
	public void setKey(byte[] key) {
		this.bitlen = key.length * 8;
		this.keyBlob = new byte[this.bitlen / 8];

		this.keyBlob = ByteUtils.copyByte(key, 0, this.bitlen / 8);

		updateDependencies();
	}

	/**
	 * The output is 16 header bytes followed by keyBlob, so a 64-byte key gives 80 bytes. The
	 * offsets are the ones setKeyBlob(byte[]) reads, so that setter accepts a BLOB produced here.
	 */
	public byte[] getKey() {
		byte[] key = new byte[this.keyBlob.length + 16];
		int position = 0;
		key[position] = this.bType;
		position++;

		key[position] = this.bVersion;
		position++;

		for (int i = 0; i < this.reserved.length; i++) {
			key[i + position] = this.reserved[i];
		}
		position += this.reserved.length;

		// inverse add and shift
		byte[] arr = ByteUtils.intToByte(this.algID);
		// The intToByte output goes through inverseCopyByte before it is placed, as magic and
		// bitlen do below, so all three ints share one byte order in the header.
		arr = ByteUtils.inverseCopyByte(arr, 0, arr.length);

		for (int i = 0; i < arr.length; i++) {
			key[i + position] = arr[i];
		}
		position += arr.length;

		// inverse add and shift
		arr = ByteUtils.intToByte(this.magic);
		arr = ByteUtils.inverseCopyByte(arr, 0, arr.length);

		for (int i = 0; i < arr.length; i++) {
			key[i + position] = arr[i];
		}
		position += arr.length;

		// inverse add and shift
		arr = ByteUtils.intToByte(this.bitlen);
		arr = ByteUtils.inverseCopyByte(arr, 0, arr.length);

		for (int i = 0; i < arr.length; i++) {
			key[i + position] = arr[i];
		}
		position += arr.length;

		for (int i = 0; i < this.keyBlob.length; i++) {
			key[i + position] = this.keyBlob[i];
		}

		return key;
	}

	public int getAlgID() {
		return this.algID;
	}

	// Public getter KeyBLOB
	public BigInteger getKeyBlob() {
		// Reads keyBlob as one unsigned number without reversing it, unlike getKeyX and getKeyY.
		return this.keyBlobBigInt;
	}

	// Public getter KeyBLOB
	public byte[] getKeyBlobByte() {
		// Returns the internal array itself, so changes made through it do not refresh the cached
		// X, Y, BigInteger or hex values.
		return this.keyBlob;
	}

	// public getter KEYX
	public BigInteger getKeyX() {
		return this.keyX;
	}

	// public getter KEYY
	public BigInteger getKeyY() {
		return this.keyY;
	}

	// public getter of the key as hex string
	public String keyToStr() {
		return this.keyString;
	}

	// public setter KEY part X and Y
	public void setKeyBlob(byte[] KeyX, byte[] KeyY) {
		// This local holds a byte count despite its name; for example, two 32-byte halves give 64
		// bytes and a bitlen of 512.
		int bitlen = KeyX.length + KeyY.length;
		this.bitlen = bitlen * 8;
		this.keyBlob = new byte[bitlen];

		// X and Y are stored in the order given, with no reversal, while getKeyXAsByteArray and
		// getKeyYAsByteArray pass each half through inverseCopyByte when reading.
		for (int i = 0; i < KeyX.length; i++) {
			this.keyBlob[i] = KeyX[i];
		}

		for (int i = 0; i < KeyY.length; i++) {
			this.keyBlob[i + KeyX.length] = KeyY[i];
		}

		updateDependencies();
	}

	// concat keyX and keyY, dropping the first byte of each
	public byte[] getBlobByte(byte[] KeyX, byte[] KeyY) {
		// Both arrays need at least one byte; two 33-byte coordinates give a 64-byte result. The
		// object's state is not touched.
		byte[] key = new byte[KeyX.length + KeyY.length - 2];
		int b = 0;
		for (int i = 1; i < KeyX.length; i++) {
			key[b] = KeyX[i];
			b++;
		}

		for (int i = 1; i < KeyY.length; i++) {
			key[b] = KeyY[i];
			b++;
		}

		return key;
	}

	public boolean checkOpenKeyBlob(byte[] blob) {
		// Needs at least two bytes; it is the same test that setKeyBlob(byte[]) uses to pick the
		// BLOB branch.
		return blob[0] == 0x06 && blob[1] == 0x02;
	}

	// Y key
	public byte[] getKeyYAsByteArray() {
		// The second half of keyBlob; for a 64-byte key this is bytes 32 to 63, while X takes
		// bytes 0 to 31.
		return ByteUtils.inverseCopyByte(keyBlob, keyBlob.length / 2, keyBlob.length / 2);
	}

	// X key
	public byte[] getKeyXAsByteArray() {
		return ByteUtils.inverseCopyByte(this.keyBlob, 0, this.keyBlob.length / 2);
	}

	/**
	 * Every setter ends here so the cached getters match keyBlob; signum 1 makes the X, Y and
	 * whole-key values non-negative whatever the top bit is.
	 */
	private void updateDependencies() {
		byte[] KeyXArr = getKeyXAsByteArray();
		keyX = new BigInteger(1, KeyXArr);

		byte[] KeyYArr = getKeyYAsByteArray();
		keyY = new BigInteger(1, KeyYArr);

		keyBlobBigInt = new BigInteger(1, keyBlob);

		keyString = ByteUtils.array2hex(keyBlob);
	}
}
