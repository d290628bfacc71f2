/*
 * Tests Crypto's two ways to encrypt: with a key held under an alias in a key store, and with a
 * seed string. The key-store test registers an in-memory provider, and removeKeyStore takes it out
 * after each test so it cannot carry over into the next one.
 */
package com.pelnelio.bluetooth_mesh.Utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.nio.charset.StandardCharsets;
import java.security.Security;

@RunWith(RobolectricTestRunner.class)
public class CryptoTest {
    private static final String SEED = "0123456789abcdef";

    @After
    public void removeKeyStore() {
        Security.removeProvider(new InMemoryKeyStoreProvider().getName());
    }

    @Test
    public void keyStoreKeyEncryptsAndDecrypts() {
        Security.addProvider(new InMemoryKeyStoreProvider());
        Crypto crypto = new Crypto(RuntimeEnvironment.getApplication(), "AndroidKeyStore");
        assertTrue(crypto.AEScreateNewKeys("mesh"));
        byte[] encrypted = crypto.AESencryptString("mesh", "network keys".getBytes(StandardCharsets.UTF_8));
        // Only checks that the plain text does not appear in the output.
        assertFalse(new String(encrypted, StandardCharsets.UTF_8).contains("network"));
        assertEquals("network keys", crypto.AESdecryptString("mesh", encrypted));

        crypto.deleteKey("mesh");
        // Once its key is deleted, the alias encrypts to null.
        assertNull(crypto.AESencryptString("mesh", "network keys".getBytes(StandardCharsets.UTF_8)));
    }

    @Test
    public void seedEncryptsAndDecrypts() {
        // No provider is registered in this test; the seed methods work without one.
        Crypto crypto = new Crypto(RuntimeEnvironment.getApplication(), "PKCS12");
        String encrypted = crypto.encrypt(SEED, "network keys");
        assertFalse(encrypted.contains("network"));
        assertEquals("network keys", crypto.decrypt(SEED, encrypted));
        // SEED is 16 characters long; "short" is refused with null rather than an exception.
        assertNull("a seed of the wrong length", crypto.encrypt("short", "network keys"));
    }
}
