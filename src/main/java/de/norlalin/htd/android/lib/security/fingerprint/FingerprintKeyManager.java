package de.norlalin.htd.android.lib.security.fingerprint;

import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyPermanentlyInvalidatedException;
import android.security.keystore.KeyProperties;
import android.support.v4.hardware.fingerprint.FingerprintManagerCompat;

import de.norlalin.htd.android.lib.dialog.view.fingerprint.CryptoResult;
import de.norlalin.htd.android.lib.util.AppLog;

import java.security.KeyStore;
import java.security.Security;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;

/**
 * Binds the fingerprint scan to an AES key of the AndroidKeyStore that only a successful scan
 * unlocks. Where the platform has no AndroidKeyStore, the scan runs without a crypto object.
 */
public class FingerprintKeyManager {

    private static final String KEY_STORE = "AndroidKeyStore";
    private static final String TRANSFORMATION = "AES/GCM/NoPadding";

    /**
     * Mode 0: scan, with the cipher to unlock; mode 1: ask for the PIN, because the key was
     * invalidated (fingerprints changed) or can't be used. An invalidated key is replaced next time.
     */
    public CryptoResult createCryptoResult(String alias) {
        if (Security.getProvider(KEY_STORE) == null) {
            return new CryptoResult(null, 0);
        }
        try {
            KeyStore keyStore = KeyStore.getInstance(KEY_STORE);
            keyStore.load(null);
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            try {
                cipher.init(Cipher.ENCRYPT_MODE, getKey(keyStore, alias));
            } catch (KeyPermanentlyInvalidatedException e) {
                keyStore.deleteEntry(alias);
                return new CryptoResult(null, 1);
            }
            return new CryptoResult(new FingerprintManagerCompat.CryptoObject(cipher), 0);
        } catch (Exception e) {
            AppLog.errorWithCause("FingerprintKeyManager", "key not usable", e);
            return new CryptoResult(null, 1);
        }
    }

    /**
     * Uses the cipher the scan unlocked once; it fails if the scan did not unlock the key.
     */
    public static void handleAuthenticatedCipher(Cipher cipher) {
        try {
            cipher.doFinal(KEY_STORE.getBytes());
            AppLog.info("FingerprintKeyManager", "key unlocked");
        } catch (Exception e) {
            AppLog.errorWithCause("FingerprintKeyManager", "key not unlocked", e);
        }
    }

    private SecretKey getKey(KeyStore keyStore, String alias) throws Exception {
        if (keyStore.containsAlias(alias)) {
            return (SecretKey) keyStore.getKey(alias, null);
        }
        KeyGenerator generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, KEY_STORE);
        generator.init(new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
                .setUserAuthenticationRequired(true)
                .build());
        return generator.generateKey();
    }
}
