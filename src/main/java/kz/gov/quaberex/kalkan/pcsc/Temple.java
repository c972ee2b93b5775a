/*
 * Loads a PKCS#12 key store through the Kalkan provider and checks a fixed GOST 2015 512-bit
 * signature over a fixed message. The provider must be registered before the key store and
 * signature are requested by its name. The certificate and key under the store's first alias are
 * printed, and the certificate's public key is used for the check.
 */
package kz.gov.quaberex.kalkan.pcsc;

import java.io.FileInputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;

import kz.gov.quaberex.kalkan.jce.provider.KalkanProvider;
import kz.gov.quaberex.kalkan.util.encoders.Hex;

public class Temple {
	public static void main(String[] args) {
		Provider provider = new KalkanProvider();
		Security.addProvider(provider);
		try {
			final char[] password = "Aa1234".toCharArray();
			KeyStore ks = KeyStore.getInstance("PKCS12", provider.getName());			
			try (FileInputStream in = new FileInputStream("/Users/user/xcode/gost/gost/GOST512_92614abffe38ce680fa1deb5a3e3f509147597e8.p12")) {
				ks.load(in, password);
			}
			// Only the first alias is used, and an empty store makes nextElement throw
			// NoSuchElementException.
			String alias = ks.aliases().nextElement();
			X509Certificate cert = (X509Certificate) ks.getCertificate(alias);
			// The key is read with the same password as the store.
			PrivateKey key = (PrivateKey) ks.getKey(alias, password);
			System.out.println(key);
			System.out.println(cert.getPublicKey());
			System.out.println(cert.getSubjectDN());
			Signature signature = Signature.getInstance("ECGOST3410-2015-512", provider);
			signature.initVerify(cert);
			// The message is ASCII, so its bytes are the same under any common default charset.
			signature.update("Hello, OpenSSL!".getBytes());
			byte[] bytes = Hex.decode("1506f0a9fad09ea585e2135fc9803aa9f09175bd408b61ddd7cb8f19d7938d45dc6da373714d87e6f4203a332310e444c4bb71fc3e0677925d38f7448817ac4a302e35900978a1064da036c66e600fde3e5a79b7d553b4740e88bea6e3e419cca371beeadecc1d75149484e20226e27395ae1fc20bbf877ca6bdef49537ecfb9");
			// A signature that does not match prints false, while bytes that cannot be parsed as a
			// signature throw and are caught below.
			System.out.println(signature.verify(bytes));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
