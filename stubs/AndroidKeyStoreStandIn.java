/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a small JCA provider named
 * "AndroidKeyStore" with a KeyStore and an AES KeyGenerator that takes KeyGenParameterSpec. Keys
 * are kept in memory, in the clear, for this process only; the JDK's own AES/GCM does the cipher
 * work with them. The start and the tests install it with Security.addProvider.
 */
package stubs;

import android.security.keystore.KeyGenParameterSpec;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.KeyGeneratorSpi;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class AndroidKeyStoreStandIn extends Provider {

	/** The keys, by alias. */
	static final Map<String, SecretKey> KEYS = new ConcurrentHashMap<>();

	public AndroidKeyStoreStandIn() {
		super("AndroidKeyStore", "1.0", "Stand-in for the Android Keystore: AES keys kept in memory");
		put("KeyStore.AndroidKeyStore", Store.class.getName());
		put("KeyGenerator.AES", Generator.class.getName());
	}

	/** The keystore: what the generator made, by alias. */
	public static final class Store extends KeyStoreSpi {
		@Override public Key engineGetKey(String alias, char[] password) { return KEYS.get(alias); }
		@Override public Certificate[] engineGetCertificateChain(String alias) { return null; }
		@Override public Certificate engineGetCertificate(String alias) { return null; }
		@Override public Date engineGetCreationDate(String alias) { return null; }
		@Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) {
			KEYS.put(alias, (SecretKey) key);
		}
		@Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) {
			throw new UnsupportedOperationException();
		}
		@Override public void engineSetCertificateEntry(String alias, Certificate cert) {
			throw new UnsupportedOperationException();
		}
		@Override public void engineDeleteEntry(String alias) { KEYS.remove(alias); }
		@Override public Enumeration<String> engineAliases() { return Collections.enumeration(KEYS.keySet()); }
		@Override public boolean engineContainsAlias(String alias) { return KEYS.containsKey(alias); }
		@Override public int engineSize() { return KEYS.size(); }
		@Override public boolean engineIsKeyEntry(String alias) { return KEYS.containsKey(alias); }
		@Override public boolean engineIsCertificateEntry(String alias) { return false; }
		@Override public String engineGetCertificateAlias(Certificate cert) { return null; }
		@Override public void engineStore(OutputStream stream, char[] password) {}
		@Override public void engineLoad(InputStream stream, char[] password) {}
	}

	/** An AES key generator that keeps each key under the alias its KeyGenParameterSpec names. */
	public static final class Generator extends KeyGeneratorSpi {
		private KeyGenParameterSpec spec;
		private SecureRandom random = new SecureRandom();

		@Override protected void engineInit(SecureRandom random) {
			throw new IllegalStateException("The Keystore's generator needs a KeyGenParameterSpec.");
		}
		@Override protected void engineInit(AlgorithmParameterSpec params, SecureRandom random) {
			spec = (KeyGenParameterSpec) params;
			if (random != null) this.random = random;
		}
		@Override protected void engineInit(int keysize, SecureRandom random) {
			engineInit(random);
		}
		@Override protected SecretKey engineGenerateKey() {
			byte[] bytes = new byte[(spec.getKeySize() > 0 ? spec.getKeySize() : 256) / 8];
			random.nextBytes(bytes);
			// The key is a plain SecretKeySpec whose getEncoded gives its bytes, and the spec's
			// purposes and block modes are ignored. An Android Keystore key gives null from
			// getEncoded and is held to the purposes and block modes its spec names.
			SecretKey key = new SecretKeySpec(bytes, "AES");
			KEYS.put(spec.getKeystoreAlias(), key);
			return key;
		}
	}
}
