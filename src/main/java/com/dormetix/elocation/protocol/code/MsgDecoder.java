/*
 * Turns a received frame into objects: bytesToPackageMsg splits the byte array into a header, a
 * body and a trailing check byte, and the to...RepMsg methods then read fields out of that body at
 * fixed offsets into typed reply objects. The private parse helpers copy a slice and convert it.
 * On any failure they print the error and return 0 or null instead of throwing, so callers get
 * default values rather than exceptions.
 */
package com.dormetix.elocation.protocol.code;

import com.dormetix.elocation.protocol.entity.PackageMsg;
import com.dormetix.elocation.protocol.entity.receive.RegisterRespMsg;
import com.dormetix.elocation.protocol.entity.receive.ServerCommonRespMsg;
import com.dormetix.elocation.protocol.entity.receive.TextMsgIssuedRespMsg;
import com.dormetix.elocation.util.BcdOperation;
import com.dormetix.elocation.util.BitOperation;
import com.dormetix.elocation.util.ProtocolUtils;

/**
 * 解码器
 */
public class MsgDecoder {

    /**
     * Body layout read here: bytes 0-1 are the flow id being answered, bytes 2-3 the message id
     * being answered, byte 4 the result. A body shorter than 5 bytes leaves the affected fields at
     * 0 through parseIntFromBytes.
     */
    public ServerCommonRespMsg toServerCommonRepMsg(PackageMsg pkg) {
        ServerCommonRespMsg serverCommonRespMsg = new ServerCommonRespMsg(pkg);
        byte[] msgBody = pkg.getMsgBody();

        serverCommonRespMsg.setReplyFlowId(parseIntFromBytes(msgBody, 0, 2));
        serverCommonRespMsg.setReplyId(parseIntFromBytes(msgBody, 2, 2));
        serverCommonRespMsg.setReplyCode(parseIntFromBytes(msgBody, 4, 1));

        return serverCommonRespMsg;
    }

    /**
     * There is no answered message id in this body, so the result sits at byte 2 right after the
     * 2-byte flow id.
     */
    public RegisterRespMsg toRegisterRepMsg(PackageMsg pkg) {
        RegisterRespMsg registerRespMsg = new RegisterRespMsg(pkg);
        byte[] msgBody = pkg.getMsgBody();

        registerRespMsg.setReplyFlowId(parseIntFromBytes(msgBody, 0, 2));
        int replyCode = parseIntFromBytes(msgBody, 2, 1);
        registerRespMsg.setReplyCode(replyCode);

        //成功的话才有鉴权码
        if (replyCode == 0) {
            // The token is every byte from index 3 to the end, decoded as GBK; with a non-zero
            // result replyToken stays null. Example: a 10-byte body gives a 7-byte token.
            registerRespMsg.setReplyToken(parseStringFromBytes(msgBody, 3, msgBody.length - 3));
        }

        return registerRespMsg;
    }

    public TextMsgIssuedRespMsg toTextMsgIssuedRepMsg(PackageMsg pkg) {
        TextMsgIssuedRespMsg textMsgIssuedRespMsg = new TextMsgIssuedRespMsg(pkg);
        byte[] msgBody = pkg.getMsgBody();

        // Byte 0 is a flag byte; each setter below receives its own bit of it (bit 0 emergency, 2
        // terminal show, 3 TTS, 4 advertising screen, 5 message type), and the raw value is kept
        // through setMark.
        int mark = parseIntFromBytes(msgBody, 0, 1);
        textMsgIssuedRespMsg.setEmergency(mark & 0x01);
        textMsgIssuedRespMsg.setReserve(mark & 0x02);
        textMsgIssuedRespMsg.setTerminalShow(mark & 0x04);
        textMsgIssuedRespMsg.setTTSBroadcast(mark & 0x08);
        textMsgIssuedRespMsg.setAdvertisingScreenShow(mark & 0x10);
        textMsgIssuedRespMsg.setMsgType(mark & 0x20);
        textMsgIssuedRespMsg.setMark(mark);

        // Everything after the flag byte is the text in GBK. A body of only the flag byte gives an
        // empty string, and an empty body makes the length -1 so parseStringFromBytes returns
        // null.
        textMsgIssuedRespMsg.setTextMsg(parseStringFromBytes(msgBody, 1, msgBody.length - 1));

        return textMsgIssuedRespMsg;
    }

    //字节数组转消息对象
    public PackageMsg bytesToPackageMsg(byte[] bs) {
        // Expects bs to begin directly with the message id and end with the check byte, with no
        // flag bytes around it. Returns null when any step throws, such as a declared body length
        // longer than the array.
        PackageMsg packageMsg = null;
        try {
            //首先解析出消息头的基本信息
            packageMsg = new PackageMsg();
            PackageMsg.MsgHeader msgHeader = parseMsgHeaderFromBytes(bs);
            packageMsg.setMsgHeader(msgHeader);

            //如果有子包信息,消息头为16个字节,否则为标准12个字节
            //获取消息体的起始索引
            int bodyStartIndex = msgHeader.isHasSubPackage() ? 16 : 12;
            // The body start is fixed: 12 header bytes, or 16 when bit 13 of the properties marks
            // sub-packaging. Example: props 0x2005 gives a 5-byte body copied from index 16.
            byte[] msgBody = new byte[msgHeader.getMsgBodyLength()];
            System.arraycopy(bs, bodyStartIndex, msgBody, 0, msgBody.length);
            packageMsg.setMsgBody(msgBody);

            //最后一个字节是检验码
            byte checkCode = bs[bs.length - 1];
            //计算出来的检验码
            byte calculatedCheckCode = ProtocolUtils.getCheckCode(bs, 0, bs.length - 1);
            packageMsg.setCheckCode(checkCode);

            // The check byte is computed over every byte before the last one; a mismatch is only
            // printed, so the package is still returned.
            if (checkCode != calculatedCheckCode) {
                System.out.println("检验码不一致");
            }
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

        return packageMsg;
    }

    /**
     * Bits of the 16-bit properties word: 0-9 body length (at most 1023), 10-12 encryption type,
     * 13 sub-package flag, 14-15 reserved. The phone number is 6 BCD bytes at offset 4 and the
     * flow id 2 bytes at offset 10.
     */
    private PackageMsg.MsgHeader parseMsgHeaderFromBytes(byte[] buf) {
        PackageMsg.MsgHeader msgHeader = new PackageMsg.MsgHeader();
        //前两个字节是消息ID
        msgHeader.setMsgId(parseIntFromBytes(buf, 0, 2));

        //消息体属性
        int props = parseIntFromBytes(buf, 2, 2);

        msgHeader.setMsgBodyProps(props);
        //低十位:消息体长度
        msgHeader.setMsgBodyLength(props & 0b11_1111_1111);

        //加密类型
        msgHeader.setEncryptionType((props & 0b1_1100_0000_0000) >> 10);

        //是否分包
        msgHeader.setHasSubPackage(((props & 0b10_0000_0000_0000) >> 13) == 1);

        //保留位
        msgHeader.setReservedBit("" + ((props & 0b1100_0000_0000_0000) >> 14));

        //终端手机号
        msgHeader.setPhoneNumber(parseBcdStringFromBytes(buf, 4, 6));

        //flowId
        msgHeader.setFlowId(parseIntFromBytes(buf, 10, 2));
        if (msgHeader.isHasSubPackage()) {
            // The 4-byte package info field is stored whole and also split into halves: the total
            // sub-package count at 12-13 and the sequence at 14-15.
            msgHeader.setPackageInfoField(parseIntFromBytes(buf, 12, 4));
            msgHeader.setTotalSubPackage(parseIntFromBytes(buf, 12, 2));
            msgHeader.setSubPackageSeq(parseIntFromBytes(buf, 14, 2));
        }

        return msgHeader;
    }

    /**
     * Copies up to 4 bytes from start and converts them with BitOperation.byteToInteger; a longer
     * length is cut to the first 4 bytes. An out-of-range slice prints an error and returns 0,
     * which looks the same as a real zero.
     */
    private int parseIntFromBytes(byte[] buf, int start, int length) {
        //取buf中start起的length个字节解析为整数,int只占最多4个字节
        if (length > 4) {
            length = 4;
        }
        try {
            byte[] int4Bytes = new byte[length];
            System.arraycopy(buf, start, int4Bytes, 0, length);
            return BitOperation.byteToInteger(int4Bytes);
        } catch (Exception e) {
            System.out.println("解析整数出错:{}" + e.getMessage());
            e.printStackTrace();
            return 0;
        }
    }

    private String parseStringFromBytes(byte[] buf, int start, int length) {
        try {
            byte[] newBytes = new byte[length];
            System.arraycopy(buf, start, newBytes, 0, length);

            // GBK is used for every text field decoded here; a failure returns null.
            return new String(newBytes, "GBK");
        } catch (Exception e) {
            System.out.println("解析字符串出错:{}" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The slice is handed to BcdOperation.bcd2String for the phone number; a failure returns null.
     */
    private String parseBcdStringFromBytes(byte[] buf, int start, int length) {
        try {
            byte[] newBytes = new byte[length];
            System.arraycopy(buf, start, newBytes, 0, length);
            return BcdOperation.bcd2String(newBytes);
        } catch (Exception e) {
            System.out.println("解析BCD(8421码)出错:{}" + e.getMessage());
            e.printStackTrace();
            return null;
        }
    }

}
