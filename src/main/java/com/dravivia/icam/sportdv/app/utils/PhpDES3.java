package com.dravivia.icam.sportdv.app.utils;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts the 3DES text of the web API (firewall rules), the PHP way.
 */
public class PhpDES3 {

    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private static String passwordCryptKey = "";

    public static void setPasswordCryptKey(String key) {
        passwordCryptKey = key;
    }

    // DESede/ECB (the caller passes no IV), key = first 24 bytes of the 32-char md5 hex (as PHP truncates it); NoPadding, then PKCS5 or mcrypt zero padding is stripped.
    public static String decode(String encrypted) throws Exception {
        // copyOf cuts a longer key to 24 bytes and pads a shorter one with zero bytes.
        byte[] key = Arrays.copyOf(passwordCryptKey.getBytes(UTF_8), 24);
        Cipher cipher = Cipher.getInstance("DESede/ECB/NoPadding");
        cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "DESede"));
        // The input is Base64. With NoPadding its decoded length must be a multiple of 8, or
        // doFinal throws.
        byte[] plain = cipher.doFinal(Base64.decode(encrypted, Base64.DEFAULT));
        return new String(plain, 0, unpaddedLength(plain), UTF_8);
    }

    private static int unpaddedLength(byte[] plain) {
        int length = plain.length;
        int pad = length > 0 ? plain[length - 1] & 0xff : 0;
        // PKCS5 check: if the last byte n is between 1 and 8 and the last n bytes all equal n, n
        // bytes are stripped, e.g. a tail of 03 03 03 loses three bytes.
        if (pad >= 1 && pad <= 8 && pad <= length) {
            boolean pkcs5 = true;
            for (int i = length - pad; i < length; i++) {
                pkcs5 &= (plain[i] & 0xff) == pad;
            }
            if (pkcs5) {
                return length - pad;
            }
        }
        // Otherwise, trailing zero bytes are dropped.
        while (length > 0 && plain[length - 1] == 0) {
            length--;
        }
        return length;
    }
}
