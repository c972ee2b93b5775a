/*
 * Drives key generation and signing on a PC/SC smart card through the Kalkan provider. main
 * registers the provider, lists the card readers and passes the first card and its PIN to
 * generateAndSign. That method generates a GOST 2015 key pair on the card, signs a short string
 * and verifies the result with the new public key. loadFromKeyStore takes a different route: it
 * opens the card as a key store, signs with a key found under a fixed alias, then reads the
 * matching public key straight from the token to verify.
 */
package kz.gov.quaberex.kalkan.pcsc.tokens;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.util.List;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.pcsc.AKPublicKeyUtil;
import kz.gov.quaberex.kalkan.pcsc.PCSCUtils;
import kz.gov.quaberex.kalkan.pcsc.Smartcard;
import kz.gov.quaberex.kalkan.pcsc.TokenDispatcher;
import kz.gov.quaberex.kalkan.pcsc.generators.AKAlgorithmParameterSpec;
import kz.gov.quaberex.kalkan.util.encoders.Hex;
import kz.gov.quaberex.kalkan.util.io.Streams;

public class Sample {
	public static void main(String[] args) {
		Provider provider = new KalkanProvider();
		Security.addProvider(provider);
		final char[] password = "1111".toCharArray();
		try {
			List<Smartcard> cards = PCSCUtils.loadSlotList();
			System.out.println("Cards: " + cards);
			// With no card present, get(0) throws IndexOutOfBoundsException, which is caught and
			// printed.
			generateAndSign(cards.get(0), password);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static void generateAndSign(Smartcard card, char[] password) throws Exception {
		String sample = "sample";
		System.out.println("Source string: " + sample);
		// The digest is only printed for reference; the signer below is fed the raw string, not
		// this hash.
		System.out.println("Source string digest: " + Hex.encodeStr(MessageDigest.getInstance("GOST3411-2015-512").digest(sample.getBytes())));
		// No provider is named here, so this relies on main having registered the Kalkan provider
		// first.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("ECGOST3410-2015");
		// The spec binds generation to this card, a key label and the PIN, so the key pair is made
		// through the card.
		kpg.initialize(new AKAlgorithmParameterSpec(card, "GOST2", password));
		KeyPair kp = kpg.generateKeyPair();
		System.out.println(kp.getPrivate());
		System.out.println(kp.getPublic());
		
		Signature signature = Signature.getInstance("ECGOST3410-2015");
		signature.initSign(kp.getPrivate());
		signature.update(sample.getBytes());
		byte[] sign = signature.sign();
		System.out.println("Signature: " + Hex.encodeStr(sign));
		// initVerify resets the object, so the same bytes must be fed again before verify.
		signature.initVerify(kp.getPublic());
		signature.update(sample.getBytes());
		System.out.println(signature.verify(sign));
	}

	private static void loadFromKeyStore(Smartcard card, char[] password) {
		try {
			KeyStore ks = KeyStore.getInstance("AKKZIDCardStore");
			// The store is not loaded from file contents: the stream carries the reader's terminal
			// name, which tells the store which card to open.
			ks.load(Streams.fromString(card.getTerminalName()), password);
			PrivateKey key = (PrivateKey) ks.getKey("GOST1211151057919201067", password);
			System.out.println(key);
			Signature signature = Signature.getInstance("ECGOST3410-2015");
			signature.initSign(key);
			String sample = "sample";
			signature.update(sample.getBytes());
			byte[] sign = signature.sign();
			System.out.println("Signature: " + Hex.encodeStr(sign));
			// The public key is fetched raw from the token and then turned into a PublicKey
			// object, because it is not taken from the key store.
			byte[] bytes = TokenDispatcher.INSTANCE.getToken(card.getTerminalName()).getPublicKey("GOST512", (byte) 1);
			PublicKey pub = AKPublicKeyUtil.generatePublic("GOST512", bytes);
			System.out.println(key);
			System.out.println(pub);
			signature.initVerify(pub);
			signature.update(sample.getBytes());
			System.out.println("Verification: " + signature.verify(sign));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
