/*
 * Encrypts a string with AES, using the UTF-8 bytes of the key, and encodes the ciphertext as
 * unpadded, URL-safe Base64. Any failure is printed and returns null.
 */
package cn.zalnevik.util;

import android.util.Base64;

import java.nio.charset.StandardCharsets;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * 登录密码加密: AES/ECB/PKCS5Padding,密钥为16个字符(UTF-8字节),结果为URL安全的Base64(无换行、无填充)。
 */
public class CryptoUtil {

    public static String encrypt(String plain, String key) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            // AES accepts only 16, 24 or 32 key bytes, so a key of any other UTF-8 length makes
            // init throw and the method returns null.
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"));
            byte[] data = cipher.doFinal(plain.getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(data, Base64.URL_SAFE | Base64.NO_WRAP | Base64.NO_PADDING);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
}
