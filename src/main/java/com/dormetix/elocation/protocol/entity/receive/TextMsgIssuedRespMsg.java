/*
 * Holds a decoded text message sent down to the terminal: the flag byte from the body, values
 * derived from it and the GBK text that follows. The constructor copies the header, body and check
 * code from a decoded PackageMsg, and MsgDecoder fills the rest through setters; only the text has
 * a getter.
 */
package com.dormetix.elocation.protocol.entity.receive;

import com.dormetix.elocation.protocol.entity.PackageMsg;

/**
 * 下发文本消息实体
 */
public class TextMsgIssuedRespMsg extends PackageMsg {

    /**
     * 标志
     */
    private int mark;

    /**
     * 紧急
     */
    private int emergency;

    /**
     * 保留
     */
    private int reserve;

    /**
     * 终端显示
     */
    private int terminalShow;

    /**
     * TTS broadcast
     */
    private int TTSBroadcast;

    /**
     * 广告屏显示
     */
    private int advertisingScreenShow;

    /**
     * 消息类型
     */
    private int msgType;

    /**
     * Null when decoding the text failed in MsgDecoder.
     */
    private String textMsg;

    /**
     * Every flag field stays 0 until MsgDecoder sets it.
     */
    public TextMsgIssuedRespMsg(PackageMsg pkg) {
        this.msgHeader = pkg.getMsgHeader();
        this.msgBody = pkg.getMsgBody();
        this.checkCode = pkg.getCheckCode();
    }

    public void setEmergency(int emergency) {
        this.emergency = emergency;
    }

    public void setReserve(int reserve) {
        this.reserve = reserve;
    }

    public void setTerminalShow(int terminalShow) {
        this.terminalShow = terminalShow;
    }

    public void setTTSBroadcast(int TTSBroadcast) {
        this.TTSBroadcast = TTSBroadcast;
    }

    public void setAdvertisingScreenShow(int advertisingScreenShow) {
        this.advertisingScreenShow = advertisingScreenShow;
    }

    public void setMsgType(int msgType) {
        this.msgType = msgType;
    }

    /**
     * mark holds the raw flag byte, 0 to 255, while the other flag fields hold masked values of
     * it.
     */
    public void setMark(int mark) {
        this.mark = mark;
    }

    public String getTextMsg() {
        return textMsg;
    }

    public void setTextMsg(String textMsg) {
        this.textMsg = textMsg;
    }
}
