/*
 * Writes ints as fixed-width big-endian byte arrays, reads them back, and joins byte arrays in
 * order.
 */
package com.dormetix.elocation.util;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 描述：整数与字节数组互转（大端），字节数组拼接
 */
public class BitOperation {

    public static byte[] integerTo1Bytes(int value) {
        return new byte[]{(byte) value};
    }

    /**
     * Keeps only the low 16 bits: 0x12345 gives 0x23, 0x45.
     */
    public static byte[] integerTo2Bytes(int value) {
        return new byte[]{(byte) (value >>> 8), (byte) value};
    }

    public static byte[] integerTo4Bytes(int value) {
        return new byte[]{(byte) (value >>> 24), (byte) (value >>> 16), (byte) (value >>> 8), (byte) value};
    }

    /**
     * 1-4个字节按大端转为无符号整数
     */
    public static int byteToInteger(byte[] value) {
        // Each byte shifts the result left by eight and fills the low byte: 0x12, 0x34 gives
        // 0x1234. More than four bytes push the first ones out.
        int result = 0;
        for (byte b : value) {
            result = (result << 8) | (b & 0xff);
        }
        return result;
    }

    /**
     * Sums the lengths first so the result is sized once, then copies each array right after the
     * previous one.
     */
    public static byte[] concatAll(List<byte[]> list) {
        int length = 0;
        for (byte[] bytes : list) {
            length += bytes.length;
        }
        byte[] result = new byte[length];
        int offset = 0;
        for (byte[] bytes : list) {
            System.arraycopy(bytes, 0, result, offset, bytes.length);
            offset += bytes.length;
        }
        return result;
    }

    /**
     * first comes before every array in rest.
     */
    public static byte[] concatAll(byte[] first, byte[]... rest) {
        List<byte[]> list = new ArrayList<>();
        list.add(first);
        list.addAll(Arrays.asList(rest));
        return concatAll(list);
    }
}
