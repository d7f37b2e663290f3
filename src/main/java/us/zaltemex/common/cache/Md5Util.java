/*
 * Computes MD5 digests as lowercase hex strings for strings, byte arrays and files. The
 * synchronized methods share one lazily created MessageDigest, and locking on the class keeps two
 * callers from mixing data in it. md5OfFilePath is not synchronized and creates its own instance.
 * The failure result is "" or null depending on the method and the cause.
 */
package us.zaltemex.common.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {
    /**
     * Created on first use and then reused. Calling reset before each digest clears any state left
     * by an earlier call.
     */
    private static MessageDigest digester = null;

    public Md5Util() {
    }

    /**
     * Null input gives null. The string is encoded with the platform default charset before
     * hashing.
     */
    public static synchronized String md5OfString(String value) {
        return value == null ? null : md5OfBytes(value.getBytes());
    }

    public static synchronized String md5OfBytes(byte[] values) {
        if (null == digester) {
            try {
                digester = MessageDigest.getInstance("MD5");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (null != digester) {
            digester.reset();
            digester.update(values);
            byte[] md5digest = digester.digest();
            StringBuffer stringBuffer = new StringBuffer("");

            for (int i = 0; i < md5digest.length; ++i) {
                // Bytes are signed, so adding 256 maps -1 to 255. Values below 16 get a leading
                // zero, so 10 becomes "0a" and 255 becomes "ff", giving two digits per byte and 32
                // in all.
                int byteValue = md5digest[i];
                if (byteValue < 0) {
                    byteValue += 256;
                }

                if (byteValue < 16) {
                    stringBuffer.append("0");
                }

                stringBuffer.append(Integer.toHexString(byteValue));
            }

            return stringBuffer.toString();
        } else {
            // Reached only when the MD5 algorithm could not be obtained.
            return "";
        }
    }

    /**
     * A null or missing file gives "", an unavailable MD5 algorithm gives null, and a read error
     * gives "".
     */
    public static synchronized String md5OfFile(File file) {
        if (null != file && file.exists()) {
            if (null == digester) {
                try {
                    digester = MessageDigest.getInstance("MD5");
                } catch (Exception e) {
                }
            }

            if (null == digester) {
                return null;
            } else {
                digester.reset();

                FileInputStream fileInputStream = null;
                try {
                    fileInputStream = new FileInputStream(file);
                    byte[] buffer = new byte[1024];

                    int length;
                    // Reads in 1 KB chunks and passes only the bytes actually read to the digest.
                    while ((length = fileInputStream.read(buffer)) != -1) {
                        digester.update(buffer, 0, length);
                    }

                    // The stream is closed here and again in finally; a second close of a
                    // FileInputStream has no effect.
                    fileInputStream.close();
                    byte[] md5digest = digester.digest();
                    StringBuffer stringBuffer = new StringBuffer("");

                    for (int i = 0; i < md5digest.length; ++i) {
                        int byteValue = md5digest[i];
                        if (byteValue < 0) {
                            byteValue += 256;
                        }

                        if (byteValue < 16) {
                            stringBuffer.append("0");
                        }

                        stringBuffer.append(Integer.toHexString(byteValue));
                    }

                    return stringBuffer.toString();
                } catch (Exception e) {
                    return "";
                } finally {
                    if (null != fileInputStream) {
                        try {
                            fileInputStream.close();
                        } catch (IOException e) {
                        }
                    }

                }
            }
        } else {
            return "";
        }
    }

    /**
     * Returns null when MD5 is unavailable or on any IOException, including a file that cannot be
     * opened. The hex comes from BigInteger, which drops leading zeros, so a digest whose first
     * byte is 0x0f gives 31 characters rather than the 32 the other methods produce.
     */
    public static String md5OfFilePath(String filePath) {
        BigInteger bi = null;

        try {
            byte[] buffer = new byte[8192];

            MessageDigest md;
            FileInputStream fis;
            try {
                md = MessageDigest.getInstance("MD5");
                File f = new File(filePath);
                // A FileNotFoundException thrown here does not match the inner catch, so it
                // reaches the outer IOException handler.
                fis = new FileInputStream(f);
            } catch (NoSuchAlgorithmException e) {
                e.printStackTrace();
                return null;
            }

            int len;
            try {
                while ((len = fis.read(buffer)) != -1) {
                    md.update(buffer, 0, len);
                }
            } finally {
                // Runs in finally, so the stream is closed even when a read throws.
                fis.close();
            }
            byte[] b = md.digest();
            // Signum 1 makes the digest read as a positive number even when its first byte is
            // negative.
            bi = new BigInteger(1, b);
        } catch (IOException e) {
            e.printStackTrace();
        }

        return bi != null ? bi.toString(16) : null;
    }
}
