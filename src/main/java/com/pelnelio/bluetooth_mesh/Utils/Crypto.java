package com.pelnelio.bluetooth_mesh.Utils;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyProperties;
import android.security.keystore.KeyProtection;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.KeyStore.SecretKeyEntry;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.NoSuchElementException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Holds one loaded KeyStore. Alias-based methods use keys stored there, while encrypt and decrypt
 * build a key from the caller's seed.
 */
public class Crypto {
	
	// AESencryptString puts the IV that the GCM cipher chose in front of the encrypted bytes.
	private static final int GCM_IV_LENGTH = 12;

	KeyStore keyStore = null;
	
	Context context;
	 ArrayList<String> keyAliases;
	 Enumeration<String> aliases;
	
	public Crypto( Context context, String KeyStoreType) {
		this.context = context;
		try {
			// If this throws, keyStore stays null, and deleteKey then throws NullPointerException.
			this.keyStore = KeyStore.getInstance(KeyStoreType);
		} catch (KeyStoreException e) {
			e.printStackTrace();
		}

		try {
			// A KeyStore must be loaded before any other call, so load with null parameters runs
			// right away.
			this.keyStore.load(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * An absent alias does nothing. A failed alias lookup becomes NoSuchElementException, but a
	 * failed delete is only logged.
	 */
	public void deleteKey(String keyName) {
		if ( keyStore == null )
			throw new NullPointerException();
		
		
		try {
			if ( keyStore.containsAlias(keyName) ) {
				try {
					keyStore.deleteEntry(keyName);
					this.refreshKeys();
				} catch (KeyStoreException e) {
					Log.e("deleteKey", Log.getStackTraceString(e));
				}
			}
		} catch (KeyStoreException e1) {
			throw new NoSuchElementException();
		}
	}
	 
	private void refreshKeys() {
		keyAliases = new ArrayList<String>();

		try {
			this.aliases = keyStore.aliases();
			while (aliases.hasMoreElements())
				keyAliases.add(aliases.nextElement());
		} catch (Exception ex) {
			Log.e("refreshKeys", Log.getStackTraceString(ex));
		}
	}

	
	/**
	 * Create a new symmetric AES key in the keystore, unless the alias already exists
	 * @param KeyAlias
	 * @return false if the key could not be created
	 */
	public boolean AEScreateNewKeys(String KeyAlias) {
		KeyGenerator keyGenerator;
		SecretKeyEntry skEntry;
		try {
			// An existing alias keeps its key, and the method still returns true.
			if (!keyStore.containsAlias(KeyAlias)) {
				keyGenerator = KeyGenerator.getInstance("AES");
				SecureRandom secureRandom = SecureRandom.getInstance("SHA1PRNG");
				keyGenerator.init(192, secureRandom);
				SecretKey newSecretKey = keyGenerator.generateKey();
				skEntry = new SecretKeyEntry(newSecretKey);

				// Below API 23 the generated key is not stored, yet the method returns true.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
					try {
						// The key may only be used with GCM and no padding, matching the
						// AES/GCM/NoPadding ciphers below.
						keyStore.setEntry(KeyAlias, skEntry,  new KeyProtection.Builder(KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
								  .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
								  .setEncryptionPaddings("NoPadding")
								  .build());
					} catch (KeyStoreException e) {
						e.printStackTrace();
						return false;
					} 
				}

			}
		} catch (KeyStoreException e) {
			e.printStackTrace();
			return false;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			return false;
		}
		refreshKeys();
		return true;
	}

	/**
	 * Encrypt and return a string using a shared key and the AES algorithm
	 * @param seed
	 * @param cleartext
	 * @return encrypted string
	 */
	public String encrypt(String seed, String cleartext)
	{
		try {
			// The key is the seed's bytes in the default charset, so their count must be 16, 24 or
			// 32. For example, a 16-character ASCII seed gives a 128-bit key; any other length
			// returns null.
			SecretKeySpec skeySpec = new SecretKeySpec(seed.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
			byte[] encrypted = cipher.doFinal(cleartext.getBytes());
			byte[] base64encodedSecretData = Base64.encode(encrypted, Base64.DEFAULT);
			return new String(base64encodedSecretData, "UTF-8");
		} catch (Exception e)
		{
			Log.e("encrypt", Log.getStackTraceString(e));
		}
		return null;
	}
	
	/**
	 * Decrypt a string using a shared key and the AES algorithm
	 * @param seed
	 * @param encrypted
	 * @return clear string
	 */
	public String decrypt(String seed, String encrypted)
	{
		try {
			byte[] decodedValue = Base64.decode(encrypted, Base64.DEFAULT);
			SecretKeySpec skeySpec = new SecretKeySpec(seed.getBytes(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);
			byte[] dec = cipher.doFinal(decodedValue);
			return new String(dec,"UTF-8");
		} catch (Exception e)
		{
			Log.e("decrypt", Log.getStackTraceString(e));
		}
		return null;
	}
	 
	/**
	 * Encrypts bytes using the AES key stored in the keystore under the alias
	 * @param alias
	 * @param encrypt
	 * @return Base64 encoded IV and encrypted bytes
	 */
	public byte[] AESencryptString(String alias, byte[] encrypt)
	{
		try
		{			
			SecretKey secretKey = (SecretKey) keyStore.getKey(alias, null);
			Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
			// No IV is passed, so the cipher picks one, and getIV reads it back.
			cipher.init(Cipher.ENCRYPT_MODE, secretKey);

			ByteArrayOutputStream outputStream = new ByteArrayOutputStream(encrypt.length);
			// The IV is written outside the cipher stream so it stays plain. The output is 12 IV
			// bytes, then the ciphertext with its tag, then Base64.
			outputStream.write(cipher.getIV());
			CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
			
			cipherOutputStream.write(encrypt);
			// Closing finishes the cipher and appends the GCM tag.
			cipherOutputStream.close();
			return Base64.encode(outputStream.toByteArray(), Base64.DEFAULT);
		} catch (Exception ex)
		{
			Log.e("encryptString", Log.getStackTraceString(ex));
		}
		return null;
	}

	
	/**
	 * Decrypt Base64 encoded bytes using the AES key stored in the keystore under the alias
	 * @param alias
	 * @param decrypt
	 * @return string decrypted
	 */
	public String AESdecryptString(String alias, byte[] decrypt) {
		try {
			SecretKey secretKey = (SecretKey) keyStore.getKey(alias, null);

			Cipher output = Cipher.getInstance("AES/GCM/NoPadding");
			byte[] data = Base64.decode(decrypt, Base64.DEFAULT);
			// The first 12 bytes are the IV, and the tag length must match the one used on
			// encryption.
			output.init(Cipher.DECRYPT_MODE, secretKey, new GCMParameterSpec(128, data, 0, GCM_IV_LENGTH));

			CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(data, GCM_IV_LENGTH, data.length - GCM_IV_LENGTH), output);

			ArrayList<Byte> values = new ArrayList<Byte>();
			int nextByte;
			while ( ( nextByte = cipherInputStream.read() ) != -1 )
			    values.add((byte)nextByte);

			byte[] bytes = new byte[values.size()];
			for(int i=0;i<bytes.length;i++) 
			    bytes[i] = values.get(i);

			// The plaintext is read as UTF-8, so callers should encrypt UTF-8 bytes.
			return new String( bytes, 0, bytes.length, "UTF-8" );
		} catch (Exception ex) {
			Log.e("decryptString", Log.getStackTraceString(ex));
		}
		return null;
	}
	

}
