/*
 * Packs decimal digit strings two per byte, high digit in the upper nibble, and unpacks them
 * again.
 */
package com.dormetix.elocation.util;

/**
 * 描述：BCD(8421)码与数字字符串互转，一个字节两位数字
 */
public class BcdOperation {

    public static byte[] string2Bcd(String str) {
        // Odd lengths get a leading zero: "123" becomes "0123" and then the bytes 0x01, 0x23.
        if (str.length() % 2 != 0) {
            str = "0" + str;
        }
        byte[] bcd = new byte[str.length() / 2];
        for (int i = 0; i < bcd.length; i++) {
            int high = Character.digit(str.charAt(2 * i), 10);
            int low = Character.digit(str.charAt(2 * i + 1), 10);
            bcd[i] = (byte) ((high << 4) | low);
        }
        return bcd;
    }

    /**
     * Reverses string2Bcd digit by digit, so the padding zero stays: 0x01, 0x23 gives "0123".
     */
    public static String bcd2String(byte[] bcd) {
        StringBuilder sb = new StringBuilder(bcd.length * 2);
        for (byte b : bcd) {
            sb.append((b >> 4) & 0x0f).append(b & 0x0f);
        }
        return sb.toString();
    }
}
