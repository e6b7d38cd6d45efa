// Stand-in for the LINE SDK for Android (jp.line.android.sdk.encryption.LineSdkEncryptionFactory), the maker's own
// SDK. The encryption is AES-128/CBC with a random IV; the key is SHA-256 of a random secret made once per install
// (kept in private SharedPreferences) and the seed.
package jp.line.android.sdk.encryption;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public final class LineSdkEncryptionFactory {

    private static final LineSdkEncryption ENCRYPTION = new AesEncryption();

    public static LineSdkEncryption getLineSdkEncryption() {
        return ENCRYPTION;
    }

    private LineSdkEncryptionFactory() {
    }

    private static final class AesEncryption implements LineSdkEncryption {
        private static final String PREFS = "jp.line.android.sdk.encryption";
        private static final String KEY_SECRET = "secret";
        private static final String TRANSFORMATION = "AES/CBC/PKCS5Padding";
        private static final int IV_LENGTH = 16;

        private final SecureRandom fRandom = new SecureRandom();

        @Override
        public String encrypt(Context context, int seed, String plainText) {
            if (plainText == null) {
                return null;
            }
            try {
                byte[] iv = new byte[IV_LENGTH];
                fRandom.nextBytes(iv);
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.ENCRYPT_MODE, key(context, seed), new IvParameterSpec(iv));
                byte[] encrypted = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
                byte[] out = new byte[IV_LENGTH + encrypted.length];
                System.arraycopy(iv, 0, out, 0, IV_LENGTH);
                System.arraycopy(encrypted, 0, out, IV_LENGTH, encrypted.length);
                return Base64.encodeToString(out, Base64.NO_WRAP);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("encryption failed", e);
            }
        }

        @Override
        public String decrypt(Context context, int seed, String encryptedText) {
            if (encryptedText == null) {
                return null;
            }
            try {
                byte[] in = Base64.decode(encryptedText, Base64.NO_WRAP);
                if (in.length <= IV_LENGTH) {
                    throw new IllegalArgumentException("not an encrypted text");
                }
                Cipher cipher = Cipher.getInstance(TRANSFORMATION);
                cipher.init(Cipher.DECRYPT_MODE, key(context, seed), new IvParameterSpec(in, 0, IV_LENGTH));
                byte[] plain = cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH);
                return new String(plain, StandardCharsets.UTF_8);
            } catch (GeneralSecurityException e) {
                throw new IllegalStateException("decryption failed", e);
            }
        }

        private synchronized SecretKeySpec key(Context context, int seed) throws GeneralSecurityException {
            SharedPreferences prefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
            String secret = prefs.getString(KEY_SECRET, null);
            if (secret == null) {
                byte[] bytes = new byte[32];
                fRandom.nextBytes(bytes);
                secret = Base64.encodeToString(bytes, Base64.NO_WRAP);
                prefs.edit().putString(KEY_SECRET, secret).commit();
            }
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            digest.update(Base64.decode(secret, Base64.NO_WRAP));
            digest.update(new byte[]{(byte) (seed >>> 24), (byte) (seed >>> 16), (byte) (seed >>> 8), (byte) seed});
            return new SecretKeySpec(Arrays.copyOf(digest.digest(), 16), "AES");
        }
    }
}
