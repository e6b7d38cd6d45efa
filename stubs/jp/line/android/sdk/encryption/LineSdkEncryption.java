// Stand-in for the LINE SDK for Android (jp.line.android.sdk.encryption.LineSdkEncryption), the maker's own SDK.
package jp.line.android.sdk.encryption;

import android.content.Context;

public interface LineSdkEncryption {

    /**
     * The text encrypted with a key of this install and seed, as Base64; null stays null.
     */
    String encrypt(Context context, int seed, String plainText);

    /**
     * The text given to encrypt with the same seed; null stays null.
     */
    String decrypt(Context context, int seed, String encryptedText);
}
