/*
 * Decodes base64 text into bytes with Android's Base64 and its DEFAULT flags.
 */
package com.cyratro.sdk.util;

import android.util.Base64;

public final class Codec {
    public static byte[] decodeBase64(String data) {
        return Base64.decode(data, Base64.DEFAULT);
    }
}
