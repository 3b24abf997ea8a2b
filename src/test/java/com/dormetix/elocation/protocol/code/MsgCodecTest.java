package com.dormetix.elocation.protocol.code;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dormetix.elocation.TestPeer;
import com.dormetix.elocation.protocol.entity.PackageMsg;
import com.dormetix.elocation.protocol.entity.receive.RegisterRespMsg;
import com.dormetix.elocation.protocol.entity.receive.ServerCommonRespMsg;
import com.dormetix.elocation.protocol.entity.send.HeartbeatMsg;
import com.dormetix.elocation.protocol.entity.send.LocationUpLoadMsg;
import com.dormetix.elocation.protocol.entity.send.TerminalAuthenticationMsg;
import com.dormetix.elocation.protocol.entity.send.TerminalRegisterMsg;
import com.dormetix.elocation.util.HexStringUtils;

import java.nio.charset.Charset;

import org.junit.Test;

/**
 * Checks the message codec against exact bytes. Each encoder output is checked and stripped by
 * TestPeer.unframe and then compared as hex. Decoder inputs are built by TestPeer.content with the
 * same 12-byte header. That header is message id, body length, a six-byte BCD phone number with a
 * leading zero, then flow id.
 */
public class MsgCodecTest {

    private static final Charset GBK = Charset.forName("GBK");
    private final MsgEncoder encoder = new MsgEncoder();
    private final MsgDecoder decoder = new MsgDecoder();

    /**
     * Phone 13800138000 becomes the BCD bytes 013800138000 in every header below.
     */
    private static PackageMsg.MsgHeader header(int msgId, int flowId) {
        PackageMsg.MsgHeader header = new PackageMsg.MsgHeader();
        header.setMsgId(msgId);
        header.setPhoneNumber("13800138000");
        header.setFlowId(flowId);
        return header;
    }

    @Test
    public void registerFrameHasHeaderBcdPhoneAndPaddedBody() throws Exception {
        TerminalRegisterMsg msg = new TerminalRegisterMsg();
        msg.setMsgHeader(header(0x0100, 5));
        msg.setManufacturerId("0");
        msg.setTerminalType("0");
        msg.setTerminalId("T1");
        msg.setLicensePlateColor(1);
        msg.setLicensePlate("京A12345");

        String hex = HexStringUtils.toHexString(TestPeer.unframe(encoder.encodeTerminalRegisterMsg(msg)));

        // Body length 0x2D = 45: province 2 bytes and city 2; manufacturer 5 and terminal type 20
        // zero bytes; terminal id T1 padded with ASCII zeros to seven bytes; plate colour 1 byte;
        // then the eight GBK bytes of the plate.
        assertEquals("0100" + "002D" + "013800138000" + "0005"
                + "0000" + "0000" + "0000000000" + "0000000000000000000000000000000000000000"
                + "54313030303030" + "01" + HexStringUtils.toHexString("京A12345".getBytes(GBK)), hex);
    }

    @Test
    public void flagBytesInsideTheFrameAreEscaped() throws Exception {
        HeartbeatMsg msg = new HeartbeatMsg();
        // Flow id 0x7e7d holds both special bytes, so the escaping of each can be seen.
        msg.setMsgHeader(header(0x0002, 0x7e7d));

        byte[] frame = encoder.encodeHeartbeatMsg(msg);

        // The first 30 hex digits cover the opening flag, id, length, phone and the escaped flow
        // id, where 0x7e goes out as 7D 02 and 0x7d as 7D 01; unframe restores 7E7D.
        assertEquals("7E00020000013800138000" + "7D027D01", HexStringUtils.toHexString(frame).substring(0, 30));
        assertEquals("00020000013800138000" + "7E7D", HexStringUtils.toHexString(TestPeer.unframe(frame)));
    }

    @Test
    public void authAndLocationBodies() throws Exception {
        TerminalAuthenticationMsg auth = new TerminalAuthenticationMsg();
        auth.setMsgHeader(header(0x0102, 1));
        auth.setAuthCode("tk9");
        assertEquals("010200030138001380000001746B39",
                HexStringUtils.toHexString(TestPeer.unframe(encoder.encodeTerminalAuthMsg(auth))));

        LocationUpLoadMsg loc = new LocationUpLoadMsg();
        loc.setMsgHeader(header(0x0200, 2));
        loc.setStatusField(3);
        loc.setLatitude(31230416);
        loc.setLongitude(121473704);
        loc.setElevation(12);
        loc.setSpeed(365.7f);
        loc.setDirection(90);
        loc.setTime("190102030405");
        loc.getAppendMessages().add(new LocationUpLoadMsg.AppendMsg(0x01, 0x04, new byte[]{0, 0, 0, 15}));
        loc.getAppendMessages().add(new LocationUpLoadMsg.AppendMsg(0x31, 0x01, new byte[]{7}));

        // Length 0x25 = 37: 28 bytes of fixed fields plus two extra items of 6 and 3 bytes, each
        // item being id, length and value. Latitude 31230416 is 01DC89D0 and elevation 12 is 000C.
        // Speed 365.7 goes out as 016D = 365, and direction 90 as 005A.
        assertEquals("02000025013800138000" + "0002" + "00000000" + "00000003" + "01DC89D0" + "073D8AA8"
                        + "000C" + "016D" + "005A" + "190102030405" + "01040000000F" + "310107",
                HexStringUtils.toHexString(TestPeer.unframe(encoder.encodeLocationUploadMsg(loc))));
    }

    @Test
    public void decodesCommonReplyRegisterReplyAndText() throws Exception {
        // Common reply body: reply flow 0x0001, replied id 0x0102, result 2.
        PackageMsg common = decoder.bytesToPackageMsg(TestPeer.content(0x8001, 9, new byte[]{0, 1, 1, 2, 2}));
        assertEquals(0x8001, common.getMsgHeader().getMsgId());
        assertEquals("013800138000", common.getMsgHeader().getPhoneNumber());
        assertEquals(9, common.getMsgHeader().getFlowId());
        ServerCommonRespMsg reply = decoder.toServerCommonRepMsg(common);
        assertEquals(0x0102, reply.getReplyId());
        assertEquals(2, reply.getReplyCode());

        RegisterRespMsg ok = decoder.toRegisterRepMsg(decoder.bytesToPackageMsg(
                TestPeer.content(0x8100, 1, new byte[]{0, 5, 0, 'a', 'b', '1'})));
        assertEquals(0, ok.getReplyCode());
        assertEquals("ab1", ok.getReplyToken());
        RegisterRespMsg refused = decoder.toRegisterRepMsg(decoder.bytesToPackageMsg(
                TestPeer.content(0x8100, 1, new byte[]{0, 5, 3})));
        assertEquals(3, refused.getReplyCode());
        assertNull(refused.getReplyToken());

        byte[] text = "前方路口左转".getBytes(GBK);
        byte[] body = new byte[text.length + 1];
        // The first body byte is a flag; the decoder returns only the GBK text after it.
        body[0] = 0x08;
        System.arraycopy(text, 0, body, 1, text.length);
        assertEquals("前方路口左转", decoder.toTextMsgIssuedRepMsg(decoder.bytesToPackageMsg(
                TestPeer.content(0x8300, 1, body))).getTextMsg());
    }
}
