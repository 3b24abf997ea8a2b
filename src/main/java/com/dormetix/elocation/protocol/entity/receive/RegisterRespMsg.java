/*
 * Holds a decoded registration reply. The constructor reuses the header, body and check code of an
 * already decoded PackageMsg, and MsgDecoder then fills the flow id, the result code and, only
 * when the result is 0, the token.
 */
package com.dormetix.elocation.protocol.entity.receive;

import com.dormetix.elocation.protocol.entity.PackageMsg;

public class RegisterRespMsg extends PackageMsg {

    /**
     * 应答流水号
     */
    private int replyFlowId;

    /**
     * 应答结果
     * <p>
     * 0:成功
     */
    private int replyCode;

    //鉴权码,只有在注册成功后才下发该字段
    private String replyToken;

    /**
     * Nothing is parsed here; the reply fields stay 0 or null until the setters are called.
     */
    public RegisterRespMsg(PackageMsg packageMsg) {
        this.msgHeader = packageMsg.getMsgHeader();
        this.msgBody = packageMsg.getMsgBody();
        this.checkCode = packageMsg.getCheckCode();
    }

    public void setReplyFlowId(int replyFlowId) {
        this.replyFlowId = replyFlowId;
    }

    public int getReplyCode() {
        return replyCode;
    }

    public void setReplyCode(int replyCode) {
        this.replyCode = replyCode;
    }

    /**
     * When filled by MsgDecoder, this is null unless the result code was 0.
     */
    public String getReplyToken() {
        return replyToken;
    }

    public void setReplyToken(String replyToken) {
        this.replyToken = replyToken;
    }

    @Override
    public String toString() {
        // The header and body are left out of this text.
        return "RegisterRespMsg{" +
                "replyFlowId=" + replyFlowId +
                ", replyCode=" + replyCode +
                ", replyToken='" + replyToken + '\'' +
                '}';
    }
}
