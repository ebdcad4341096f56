/*
 * Holds the stored key and user id in one shared instance and uses them to RC4-encrypt request
 * bodies and decrypt replies. The constructor runs loadCredentials, which reads both values
 * through DatabaseHelper. clear drops them. While no key is held, encrypt and decrypt throw
 * KeyNotLoadedException.
 */
package de.norlalin.htd.android.lib.network;

import android.text.TextUtils;
import android.util.Log;

import de.norlalin.htd.android.lib.FragmentNavigator;
import de.norlalin.htd.android.lib.database.DatabaseHelper;
import de.norlalin.htd.android.lib.util.AppLog;
import de.norlalin.sys4.lib.Base64Codec;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionManager {

    /** Singleton instance */
    private static EncryptionManager instance = null;

    /**
     * Bytes of the stored key in the platform default charset; null before a key is loaded and
     * after clear.
     */
    private byte[] keyBytes;
    private String userId;

    /**
     * Set only when a non-empty key was read; encrypt and decrypt check this flag, not keyBytes.
     */
    private boolean initialized = false;

    /**
     * Hide constructor and trigger credential loading to make sure we have everything we need
     */
    private EncryptionManager() {
        loadCredentials();
    }

    /**
     * Returns singleton instance, initializing it if not existing
     *
     * @return EncryptionManager instance
     */
    public static EncryptionManager getInstance() {
        if (instance == null) {
            instance = new EncryptionManager();
        }
        return instance;
    }

    /**
     * Loads the key and the user id from the database
     **/
    public void loadCredentials() {
        String key = DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).getValue("key");
        this.userId = DatabaseHelper.getInstance(FragmentNavigator.getAppContext()).getValue("uid");
        // An empty or missing key leaves keyBytes and initialized as they were, so a reload after
        // a successful load keeps the earlier key, while userId above is replaced in every case.
        if(!TextUtils.isEmpty(key)) {
            keyBytes = key.getBytes();
            initialized = true;
        }
    }


    /**
     * getInstance does not reload after this because the instance still exists; loadCredentials
     * must be called again before encryption works.
     */
    public void clear() {

        this.userId = null;
        this.keyBytes = null;

        this.initialized = false;
    }

    String encrypt(String str) throws KeyNotLoadedException {
        AppLog.info("EncMgr", "to enc");
        if (!initialized) {
            throw new KeyNotLoadedException();
        } else {
            byte[] encryptedData;
            byte[] completeCipher;
            try {
                SecretKeySpec key = new SecretKeySpec(keyBytes, "RC4");
                Cipher cipher = Cipher.getInstance("RC4");
                cipher.init(Cipher.ENCRYPT_MODE, key);
                encryptedData = cipher.doFinal(str.getBytes("ISO-8859-1"));
                // The user id bytes are put in front of the ciphertext: user id "ab" and a
                // 5-character body give 7 bytes before Base64 encoding.
                byte[] hashTag = this.userId.getBytes();
                completeCipher = new byte[hashTag.length + encryptedData.length];
                System.arraycopy(hashTag, 0, completeCipher, 0, hashTag.length);
                System.arraycopy(encryptedData, 0, completeCipher, hashTag.length, encryptedData.length);
                return Base64Codec.encode(completeCipher);
            } catch (Exception e) {
                Log.i("", "Failed encryption of string due to following reasons: " + e.getMessage());
                // Any failure, such as a null user id, yields an empty string, which
                // MserviceRequest takes as failure and sends the body unencrypted.
                return "";
            }
        }
    }

    String decrypt(String str) throws KeyNotLoadedException {
        AppLog.info("EncMgr", "to dec: "+str);
        if (!initialized) {
            throw new KeyNotLoadedException();
        } else {
            String decryptedData = "";
            try {
                final SecretKeySpec key = new SecretKeySpec(this.keyBytes, "RC4");
                final Cipher cipher = Cipher.getInstance("RC4");
                cipher.init(Cipher.DECRYPT_MODE, key);
                // The whole decoded input goes through the cipher; no user id prefix is removed
                // here.
                byte[] byteData = Base64Codec.decode(str);

                byteData = cipher.update(byteData);

                return new String(byteData, "ISO-8859-1");
            } catch (Exception ex) {
                ex.printStackTrace();
                // The empty string on failure makes HttpSender fall back to its timeout error
                // document.
                return decryptedData;
            }
        }
    }

    class KeyNotLoadedException extends Exception {

    }

}
