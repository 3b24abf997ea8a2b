/*
 * Builds outgoing frames for register, authentication, heartbeat and location messages. Each
 * encode method first serializes the body, writes its length into the message's header through
 * generateMsgBodyProps, then serializes the header and joins it with the body. That order matters,
 * because the header bytes carry the properties set just before. The check code is computed over
 * header plus body, and doEncode wraps the result in 0x7e flag bytes around the check byte. The
 * header objects passed in are modified as a side effect.
 */
package com.dormetix.elocation.protocol.code;

import com.dormetix.elocation.protocol.entity.send.HeartbeatMsg;
import com.dormetix.elocation.protocol.entity.send.LocationUpLoadMsg;
import com.dormetix.elocation.protocol.entity.send.TerminalAuthenticationMsg;
import com.dormetix.elocation.protocol.entity.send.TerminalRegisterMsg;
import com.dormetix.elocation.util.BcdOperation;
import com.dormetix.elocation.util.BitOperation;
import com.dormetix.elocation.util.HexStringUtils;
import com.dormetix.elocation.util.ProtocolUtils;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;

import java.util.Arrays;

public class MsgEncoder {

    //编码 消息体和消息头  对消息实体进行编码,并转为二进制数组
    public byte[] encodeTerminalRegisterMsg(TerminalRegisterMsg registerMsg) throws Exception {
        // Body fields go in fixed order: province and city as 2 bytes each, the manufacturer id
        // left-padded to 10 characters before hex conversion, and the terminal type right-padded
        // to 40 characters before hex conversion. Then come the terminal id right-padded to 7
        // characters in the platform default charset, one colour byte, and the plate in GBK. The
        // plate is last and has no length prefix, so its length is whatever remains of the body.
        byte[] msgBodyBytes = BitOperation.concatAll(
                Arrays.asList(
                        BitOperation.integerTo2Bytes(registerMsg.getProvinceId()),
                        BitOperation.integerTo2Bytes(registerMsg.getCityId()),
                        //终端制造商编号
                        HexStringUtils.hexString2Bytes(HexStringUtils.preFillZero(registerMsg.getManufacturerId(), 10)),
                        HexStringUtils.hexString2Bytes(HexStringUtils.sufFillZero(registerMsg.getTerminalType(), 40)),
                        HexStringUtils.sufFillZero(registerMsg.getTerminalId(), 7).getBytes(),
                        BitOperation.integerTo1Bytes(registerMsg.getLicensePlateColor()),
                        registerMsg.getLicensePlate().getBytes("GBK")
                )
        );

        //注意设置消息头中消息体的属性  消息体总长度
        int msgBodyProps = ProtocolUtils.generateMsgBodyProps(msgBodyBytes.length);
        // Must happen before generateMsgHeader below, or the serialized header would carry the old
        // properties.
        registerMsg.getMsgHeader().setMsgBodyProps(msgBodyProps);

        /*
          2.消息头（不含标识位）和消息体合起来
        */
        byte[] headerAndBody = BitOperation.concatAll(
                ProtocolUtils.generateMsgHeader(registerMsg.getMsgHeader()),
                msgBodyBytes
        );
		/*
		3.添加校验码
		 */
        int checkCode = ProtocolUtils.getCheckCode(headerAndBody);

        // The frame comes out as 0x7e, header and body, the check code as one byte, then 0x7e,
        // with escaping applied between the two flags.
        return doEncode(headerAndBody, checkCode);
    }

    /**
     * 编码终端鉴权消息
     *
     * @param authenticationMsg
     * @return
     * @throws Exception
     */
    public byte[] encodeTerminalAuthMsg(TerminalAuthenticationMsg authenticationMsg) throws Exception {
        //构造消息体
        byte[] msgBodyBytes = authenticationMsg.getAuthCode().getBytes("GBK");

        //消息头中设置消息体属性：消息体总长度
        int msgBodyProps = ProtocolUtils.generateMsgBodyProps(msgBodyBytes.length);
        // The whole body is the auth code string in GBK with no length prefix, so its byte count
        // is the body length set here.
        authenticationMsg.getMsgHeader().setMsgBodyProps(msgBodyProps);

        //合并了消息头和消息体
        byte[] fullBytes = BitOperation.concatAll(ProtocolUtils.generateMsgHeader(authenticationMsg.getMsgHeader()), msgBodyBytes);

        //计算校验码
        int checkCode = ProtocolUtils.getCheckCode(fullBytes);

        return doEncode(fullBytes, checkCode);
    }

    /**
     * 编码心跳消息,消息体为空
     *
     * @param heartbeatMsg
     * @return
     * @throws Exception
     */
    public byte[] encodeHeartbeatMsg(HeartbeatMsg heartbeatMsg) throws Exception {
        //消息头中设置消息体属性：消息体总长度
        int msgBodyProps = ProtocolUtils.generateMsgBodyProps(0);
        // A length of 0 leaves the body length bits empty, so the frame holds the header only.
        heartbeatMsg.getMsgHeader().setMsgBodyProps(msgBodyProps);

        //只有消息头
        byte[] fullBytes = ProtocolUtils.generateMsgHeader(heartbeatMsg.getMsgHeader());

        //计算校验码
        int checkCode = ProtocolUtils.getCheckCode(fullBytes);

        return doEncode(fullBytes, checkCode);
    }

    /**
     * 编码位置信息汇报
     *
     * @param msg
     * @return
     * @throws Exception
     */
    public byte[] encodeLocationUploadMsg(LocationUpLoadMsg msg) throws Exception {
        // A pooled Netty buffer collects the body and is released below once its bytes have been
        // copied out.
        ByteBuf bodyByteBuf = PooledByteBufAllocator.DEFAULT.buffer();
        bodyByteBuf.writeInt(msg.getWarningFlagField());
        bodyByteBuf.writeInt(msg.getStatusField());
        // Netty writes these big-endian. Latitude, longitude, speed and direction are cast to int,
        // dropping any fraction, e.g. 30.7 becomes 30, and writeShort keeps only the low 16 bits.
        bodyByteBuf.writeInt((int) msg.getLatitude());
        bodyByteBuf.writeInt((int) msg.getLongitude());
        bodyByteBuf.writeShort(msg.getElevation());
        bodyByteBuf.writeShort((int) msg.getSpeed());
        bodyByteBuf.writeShort((int) msg.getDirection());
        // The time string goes through BcdOperation.string2Bcd, and the number of bytes it returns
        // decides where the extra items start.
        bodyByteBuf.writeBytes(BcdOperation.string2Bcd(msg.getTime()));

        // Each extra item is written as an id byte, a length byte, then its body bytes. writeByte
        // keeps only the low 8 bits, and the length comes from getMsgLength rather than being
        // measured from the body.
        for (LocationUpLoadMsg.AppendMsg appendMsg : msg.getAppendMessages()) {
            bodyByteBuf.writeByte(appendMsg.getMsgId());
            bodyByteBuf.writeByte(appendMsg.getMsgLength());
            bodyByteBuf.writeBytes(appendMsg.getMsgBody());
        }
        // 构造消息体
        byte[] msgBodyBytes = new byte[bodyByteBuf.readableBytes()];
        // getBytes at readerIndex copies without moving the reader index; readableBytes covers
        // everything written, since nothing was read.
        bodyByteBuf.getBytes(bodyByteBuf.readerIndex(), msgBodyBytes);

        //消息头中设置消息体属性：消息体总长度
        int msgBodyProps = ProtocolUtils.generateMsgBodyProps(msgBodyBytes.length);
        msg.getMsgHeader().setMsgBodyProps(msgBodyProps);

        //合并了消息头和消息体
        byte[] fullBytes = BitOperation.concatAll(ProtocolUtils.generateMsgHeader(msg.getMsgHeader()), msgBodyBytes);
        // Released only after the body was copied into msgBodyBytes, so fullBytes no longer
        // depends on the buffer.
        bodyByteBuf.release();
        //计算校验码
        int checkCode = ProtocolUtils.getCheckCode(fullBytes);
        return doEncode(fullBytes, checkCode);
    }

    /**
     * 拼接标识位和校验码,消息转义后返回
     *
     * @param fullBytes
     * @param checkCode
     * @return
     * @throws Exception
     */
    private byte[] doEncode(byte[] fullBytes, int checkCode) throws Exception {
		/*
		4.消息转义
		 */
        byte[] fullMsg = BitOperation.concatAll(
                Arrays.asList(
                        //标志位0x7e在首尾分别补充一个字节
                        BitOperation.integerTo1Bytes(126),
                        fullBytes,
                        BitOperation.integerTo1Bytes(checkCode),
                        BitOperation.integerTo1Bytes(126)
                )
        );

        //首尾标识位不参与转义
        return ProtocolUtils.doEscape4Send(fullMsg, 1, fullMsg.length - 1);
    }
}
