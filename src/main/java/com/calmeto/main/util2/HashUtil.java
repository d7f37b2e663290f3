/*
 * Hashes strings with MD5 and HMAC-SHA256 and writes digests as lowercase hex. hashMd5 encodes the
 * input as UTF-8, digests it and formats the digest with toHex. hmacSha256Hex signs a message with
 * a secret through hmacSha256 and formats the result with bytesToHex. Both hex helpers produce two
 * characters per byte.
 */
package com.calmeto.main.util2;

import android.text.TextUtils;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 *
 *         该类封装了各种数据哈希算法。
 */
public class HashUtil
{

    /**
     * Indexed by a 4-bit nibble value from 0 to 15 to give lowercase hex.
     */
    private static final char[] HEX_DIGITS = { '0', '1', '2', '3', '4','5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f' };

    /**
     * 功能描述：对一个字符串进行md5哈希运算，失败时返回原字符串。
     */
    final public static String hashMd5(String data)
    {
        // Starting from the input means that null, empty input or any failure returns the input
        // unchanged instead of a hash.
        String retval = data;
        if (!TextUtils.isEmpty(data))
        {
            try
            {
                byte[] bytes = data.getBytes("UTF-8");
                if (bytes != null && bytes.length > 0)
                {
                    MessageDigest md5 = MessageDigest.getInstance("MD5");
                    md5.update(bytes);
                    byte[] digest = md5.digest();
                    retval = toHex(digest);
                }
            }
            catch (Exception e)
            {
                // do nothing
            }
        }
        return retval;
    }

    /**
     * 功能描述：将字节流数据转换成16进制数描述
     */
    private static String toHex(byte[] data)
    {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++)
        {
            // Masking keeps negative bytes from sign-extending; for byte 0xA5, the high nibble 10
            // gives 'a' and the low nibble 5 gives '5'.
            sb.append(HEX_DIGITS[(data[i] & 0xF0) >> 4]);
            sb.append(HEX_DIGITS[data[i] & 0x0F]);
        }
        String retval = sb.toString();
        return retval;
    }

    /**
     * @param bytes 字节数组
     * @return 16进制数描述
     */
    public static String bytesToHex(byte[] bytes)
    {
        String result = "";
        String hexString = "";
        for (int i = 0; i < bytes.length; i++)
        {
            //把每个字节转换成16进制
            hexString = Integer.toHexString(bytes[i] & 0xFF);//前面0xFF其实就是0x000000FF
            // toHexString drops leading zeros, so byte 0x0F gives "f", which is padded to "0f".
            if (hexString.length() == 1)
            {
                result += "0";//补位操作
            }
            result += hexString;
        }
        return result;
    }

    public static String hmacSha256Hex(String secret, String message)
    {
        // Returns null on any failure. An empty secret throws inside hmacSha256, and an empty
        // message yields a null array that bytesToHex then fails on.
        String hash = null;
        try
        {
            hash = bytesToHex(hmacSha256(secret, message));
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return hash;
    }

    public static byte[] hmacSha256(String secret, String message)
            throws IOException, InvalidKeyException, NoSuchAlgorithmException
    {
        // An empty secret is an error, while an empty message just returns null.
        if (TextUtils.isEmpty(secret))
        {
            throw new IOException("secret can not be empty");
        }
        if (TextUtils.isEmpty(message))
        {
            return null;
        }
        byte[] retval = null;
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(secret.getBytes("UTF-8"), "MD5"));
        retval = mac.doFinal(message.getBytes("UTF-8"));
        return retval;
    }
}
