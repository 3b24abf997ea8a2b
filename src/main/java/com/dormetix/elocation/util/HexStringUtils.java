/*
 * Converts bytes to upper-case hex text and back, and pads strings with zeros to a set length.
 */
package com.dormetix.elocation.util;

/**
 * 描述：十六进制字符串与字节数组互转，字符串补零
 */
public class HexStringUtils {

    private static final char[] DIGITS = "0123456789ABCDEF".toCharArray();

    /**
     * Two digits per byte, high nibble first: 0x0F, 0xA0 gives "0FA0".
     */
    public static String toHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            sb.append(DIGITS[(b >> 4) & 0x0f]).append(DIGITS[b & 0x0f]);
        }
        return sb.toString();
    }

    /**
     * 两个十六进制字符一个字节
     */
    public static byte[] hexString2Bytes(String hex) {
        // An odd trailing character is dropped: "ABC" gives one byte, 0xAB.
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        return bytes;
    }

    /**
     * 左补0至指定长度
     */
    public static String preFillZero(String str, int length) {
        StringBuilder sb = new StringBuilder();
        // Strings already at or over the length come back unchanged and are never cut:
        // preFillZero("123", 6) is "000123".
        for (int i = str.length(); i < length; i++) {
            sb.append('0');
        }
        return sb.append(str).toString();
    }

    /**
     * 右补0至指定长度
     */
    public static String sufFillZero(String str, int length) {
        // sufFillZero("12", 4) is "1200".
        StringBuilder sb = new StringBuilder(str);
        while (sb.length() < length) {
            sb.append('0');
        }
        return sb.toString();
    }
}
