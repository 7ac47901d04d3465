/*
 * Computes the MD5 digest of a string's bytes in the platform default charset and returns it as 32
 * hex digits, lower case through md5. The singleton holds no state.
 */
package cn.zalnevik.backup;

import java.security.MessageDigest;

public class DigestHelper {
    private static DigestHelper instance;
    private DigestHelper(){

    }
    public static DigestHelper getInstance() {
        if (instance == null) {
            synchronized (DigestHelper.class) {
                if (instance == null) {
                    instance = new DigestHelper();
                }
            }
        }
        return instance;
    }
    /**
     * String类型的摘要
     */
    private String  digestHex(String  str,boolean isDigestInUpperCase ){
        // Any exception leaves the result as "".
        String hexString = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5");
            byte[] digest =  messageDigest.digest( str.getBytes() );
            hexString = toHex( digest, isDigestInUpperCase );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return hexString ;
    }

    /**
     * toHex(十六进制)
     */
    private String  toHex(byte[] data,boolean isDigestInUpperCase ) {
        StringBuilder result = new StringBuilder();

        for (byte b2 : data) {
            int b = b2;
            if (b < 0) {
                b += 256; // 将负数通过补码计算从而得到在0到255之间对应的整数
            }
            // Pads single-digit values so every byte yields exactly two digits: byte -1 becomes
            // 255 and "ff", byte 10 becomes "0a".
            if (b < 16) {
                result.append("0");
            }
            result.append(Integer.toHexString(b));
        }

        String retStr=result.toString();
        if(isDigestInUpperCase){
            return retStr.toUpperCase();
        }else{
            return retStr.toLowerCase();
        }
    }
    /**
     * 小写摘要
     */
    public String md5(String str){
        return digestHex(str,false);
    }
}
