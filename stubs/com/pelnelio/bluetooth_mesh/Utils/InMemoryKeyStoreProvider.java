/*
 * Stand-in for the device's "AndroidKeyStore", which the Android system provides on a device and
 * Robolectric lacks. It registers a KeyStore of that type that keeps secret keys in memory and
 * accepts the KeyProtection that Crypto.AEScreateNewKeys passes. Register it, as the device would,
 * before making a Crypto: Security.addProvider(new InMemoryKeyStoreProvider()).
 */
package com.pelnelio.bluetooth_mesh.Utils;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.SecretKey;

/**
 * Registers, under the key store type AndroidKeyStore, a store that keeps secret keys only in a
 * map held by the store object, whereas the device's AndroidKeyStore keeps them across restarts.
 */
public class InMemoryKeyStoreProvider extends Provider {

	public InMemoryKeyStoreProvider() {
		super("InMemoryAndroidKeyStore", "1.0", "In-memory stand-in for the AndroidKeyStore");
		put("KeyStore.AndroidKeyStore", SecretKeyStore.class.getName());
	}

	public static class SecretKeyStore extends KeyStoreSpi {
		private final Map<String, SecretKey> keys = new LinkedHashMap<String, SecretKey>();

		/**
		 * Keeps secret key entries whatever protection parameter comes with them.
		 */
		@Override
		public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection)
				throws KeyStoreException {
			// The protection parameter is ignored here, whereas the AndroidKeyStore enforces the
			// purposes and block modes that a KeyProtection names.
			if (!(entry instanceof KeyStore.SecretKeyEntry))
				throw new KeyStoreException("Only secret keys are kept");
			keys.put(alias, ((KeyStore.SecretKeyEntry) entry).getSecretKey());
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain)
				throws KeyStoreException {
			engineSetEntry(alias, new KeyStore.SecretKeyEntry((SecretKey) key), null);
		}

		@Override
		public Key engineGetKey(String alias, char[] password) {
			return keys.get(alias);
		}

		@Override
		public void engineDeleteEntry(String alias) {
			keys.remove(alias);
		}

		@Override
		public Enumeration<String> engineAliases() {
			return Collections.enumeration(keys.keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public int engineSize() {
			return keys.size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			return keys.containsKey(alias);
		}

		@Override
		public void engineLoad(InputStream stream, char[] password) {
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Only secret keys are kept");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Only secret keys are kept");
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			return null;
		}

		@Override
		public Certificate engineGetCertificate(String alias) {
			return null;
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) {
		}
	}
}
