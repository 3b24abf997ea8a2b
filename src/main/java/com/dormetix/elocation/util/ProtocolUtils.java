/*
 * Builds the pieces of a JT808 message: the body properties, the 12- or 16-byte header, and the
 * XOR check code. It also applies the byte escaping used before sending and undoes it after
 * receiving.
 */
package com.dormetix.elocation.util;

import com.dormetix.elocation.protocol.entity.PackageMsg;

import java.io.ByteArrayOutputStream;

/**
 * 描述：JT808 消息头、消息体属性、校验码与转义
 */
public class ProtocolUtils {

    /**
     * 消息体属性：低十位为消息体长度，不加密，不分包
     */
    public static int generateMsgBodyProps(int bodyLength) {
        // Masks the length to its low ten bits, leaving the encryption and sub-package bits zero:
        // 28 stays 28, and 1030 becomes 6.
        return bodyLength & 0b11_1111_1111;
    }

    /**
     * 消息头：消息ID(2) 消息体属性(2) 终端手机号(BCD 6) 流水号(2) [分包信息(4)]
     */
    public static byte[] generateMsgHeader(PackageMsg.MsgHeader header) {
        // Two, two, six and two bytes make the 12-byte base. The phone number is zero-padded on
        // the left to 12 digits, so a number of up to 12 digits packs into 6 BCD bytes.
        byte[] header12 = BitOperation.concatAll(
                BitOperation.integerTo2Bytes(header.getMsgId()),
                BitOperation.integerTo2Bytes(header.getMsgBodyProps()),
                BcdOperation.string2Bcd(HexStringUtils.preFillZero(header.getPhoneNumber(), 12)),
                BitOperation.integerTo2Bytes(header.getFlowId()));
        if (header.isHasSubPackage()) {
            return BitOperation.concatAll(header12, BitOperation.integerTo4Bytes(header.getPackageInfoField()));
        }
        return header12;
    }

    public static int getCheckCode(byte[] bs) {
        // Masks the XOR to an int from 0 to 255: 0x12 and 0x34 give 0x26.
        return getCheckCode(bs, 0, bs.length) & 0xff;
    }

    /**
     * 校验码：从 start 到 end（不含）逐字节异或
     */
    public static byte getCheckCode(byte[] bs, int start, int end) {
        byte code = 0;
        for (int i = start; i < end; i++) {
            code ^= bs[i];
        }
        return code;
    }

    /**
     * 发送前转义 start 到 end（不含）之间的字节：0x7e -> 0x7d 0x02，0x7d -> 0x7d 0x01
     */
    public static byte[] doEscape4Send(byte[] bs, int start, int end) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bs.length + 8);
        // Bytes before start, and from end on, are copied unchanged, so only the given range is
        // escaped.
        out.write(bs, 0, start);
        for (int i = start; i < end; i++) {
            // Each escaped byte becomes two, so the output can grow by up to end minus start
            // bytes.
            if (bs[i] == 0x7e) {
                out.write(0x7d);
                out.write(0x02);
            } else if (bs[i] == 0x7d) {
                out.write(0x7d);
                out.write(0x01);
            } else {
                out.write(bs[i]);
            }
        }
        out.write(bs, end, bs.length - end);
        return out.toByteArray();
    }

    /**
     * 接收后还原转义：0x7d 0x02 -> 0x7e，0x7d 0x01 -> 0x7d
     */
    public static byte[] doEscape4Receive(byte[] bs) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(bs.length);
        for (int i = 0; i < bs.length; i++) {
            if (bs[i] == 0x7d && i + 1 < bs.length) {
                // Adds the byte after 0x7d to 0x7c: 0x02 gives 0x7e and 0x01 gives 0x7d. A 0x7d
                // that is the last byte is kept as it is.
                out.write(0x7c + bs[++i]);
            } else {
                out.write(bs[i]);
            }
        }
        return out.toByteArray();
    }
}
