/*
 * Encrypts and decrypts short texts with one AES-256 key in GCM mode, kept in the Android Keystore
 * under ALIAS. seal creates that key on first use and returns IV plus ciphertext as one base64
 * string, and open reverses this. Both load the Keystore through store, which turns any loading
 * failure into Unavailable so callers can tell a try-again-later problem from a missing key or a
 * failed tag check.
 */
package com.taltafen.collect;

import android.content.Context;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.security.keystore.UserNotAuthenticatedException;
import android.util.Base64;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Seals the form server's key on the phone, so meta.json never holds it in clear, and opens it
 * again for the send job. One app key, kept in the Android Keystore, seals every value.
 */
final class TaltafenVault {

	/**
	 * Static helpers only; this class has no instances.
	 */
	private TaltafenVault() {}

	/** The Keystore's provider name. */
	static final String STORE = "AndroidKeyStore";

	/** The app key's alias in the Keystore. */
	static final String ALIAS = "taltafen-server-key";

	/**
	 * GCM appends its tag to the ciphertext, so no padding is needed.
	 */
	private static final String TRANSFORMATION = "AES/GCM/NoPadding";

	/** GCM's IV length in bytes, and its tag length in bits. */
	private static final int IV_BYTES = 12;
	/**
	 * A 128-bit tag adds 16 bytes, so sealing an empty text still yields 12 + 16 = 28 bytes before
	 * base64.
	 */
	private static final int TAG_BITS = 128;

	/** The Keystore cannot be used right now; what it guards may open on a later try. */
	static final class Unavailable extends Exception {
		/**
		 * Keeps the cause's message as its own, so callers can show it directly.
		 */
		Unavailable(Throwable cause) {
			super(cause.getMessage(), cause);
		}
	}

	/**
	 * Seal a text under the app key, creating the key on first use.
	 *
	 * @return the IV followed by the ciphertext, in one base64 string.
	 */
	static String seal(Context context, String text) throws GeneralSecurityException, Unavailable {
		// Throws Unavailable if the Keystore cannot be loaded, before any key is made.
		KeyStore store = store();
		Key key = store.getKey(ALIAS, null);
		// A missing entry, or one that is not a secret key, gets a fresh key, usable only for GCM
		// without padding.
		if (!(key instanceof SecretKey)) {
			KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, STORE);
			generator.init(new KeyGenParameterSpec.Builder(ALIAS,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
					.setBlockModes(KeyProperties.BLOCK_MODE_GCM)
					.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
					.setKeySize(256)
					.build());
			key = generator.generateKey();
		}
		// The Keystore picks the IV itself; the cipher hands it back.
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(Cipher.ENCRYPT_MODE, key);
		byte[] iv = cipher.getIV();
		// The result is the ciphertext with the tag appended.
		byte[] sealed = cipher.doFinal(text.getBytes(StandardCharsets.UTF_8));
		// Layout is the 12-byte IV and then the ciphertext with its tag, encoded without line
		// breaks so it fits one JSON string.
		return Base64.encodeToString(ByteBuffer.allocate(iv.length + sealed.length).put(iv).put(sealed).array(),
				Base64.NO_WRAP);
	}

	/**
	 * Open what {@link #seal} made.
	 *
	 * @throws Unavailable when the Keystore cannot be loaded, or refuses the key for now.
	 * @throws GeneralSecurityException when there is no key, or the tag check fails.
	 * @throws IllegalArgumentException when the value is not a sealed string.
	 */
	static String open(Context context, String sealed) throws GeneralSecurityException, Unavailable {
		// Malformed base64 throws IllegalArgumentException from here.
		byte[] bytes = Base64.decode(sealed, Base64.NO_WRAP);
		// A value of 12 bytes or fewer cannot hold both an IV and a body, so it is rejected before
		// the Keystore is touched.
		if (bytes.length <= IV_BYTES) {
			throw new IllegalArgumentException("Not a sealed value.");
		}
		Key key = store().getKey(ALIAS, null);
		if (!(key instanceof SecretKey)) {
			// A missing key is reported as a KeyStoreException, not Unavailable, because waiting
			// will not bring it back.
			throw new KeyStoreException("The app key is missing.");
		}
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		try {
			// The IV is read straight from the first 12 bytes of the decoded value.
			cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, IV_BYTES));
		} catch (UserNotAuthenticatedException locked) {
			// A key that needs the user to unlock the device is reported as Unavailable, so the
			// value can be opened on a later try.
			throw new Unavailable(locked);
		}
		// Decrypts everything after the IV; a wrong key or altered bytes fail the tag check with a
		// GeneralSecurityException.
		return new String(cipher.doFinal(bytes, IV_BYTES, bytes.length - IV_BYTES), StandardCharsets.UTF_8);
	}

	/** The loaded Keystore; one that cannot be had or loaded is unavailable. */
	private static KeyStore store() throws Unavailable {
		// Loading with null uses the Keystore's default parameters; any failure of lookup or
		// loading becomes Unavailable.
		try {
			KeyStore store = KeyStore.getInstance(STORE);
			store.load(null);
			return store;
		} catch (Exception cannot) {
			throw new Unavailable(cannot);
		}
	}
}
