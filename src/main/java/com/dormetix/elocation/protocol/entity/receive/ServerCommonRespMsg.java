/*
 * Represents the platform's general reply, built from a package that has already been parsed. The
 * constructor takes over that package's header, body and check code by reference, not by copy. The
 * reply flow ID, reply ID and result are set afterwards through the setters.
 */
package com.dormetix.elocation.protocol.entity.receive;

import com.dormetix.elocation.protocol.entity.PackageMsg;

/**
 * 平台通用应答
 */
public class ServerCommonRespMsg extends PackageMsg {

    /**
     * 应答流水号
     */
    private int replyFlowId;

    /**
     * 应答ID
     */
    private int replyId;

    /**
     * 结果：0 成功/确认，1 失败，2 消息有误，3 不支持
     */
    private int replyCode;

    public ServerCommonRespMsg(PackageMsg packageMsg) {
        this.msgHeader = packageMsg.getMsgHeader();
        this.msgBody = packageMsg.getMsgBody();
        this.checkCode = packageMsg.getCheckCode();
    }

    public void setReplyFlowId(int replyFlowId) {
        this.replyFlowId = replyFlowId;
    }

    public int getReplyId() {
        return replyId;
    }

    public void setReplyId(int replyId) {
        this.replyId = replyId;
    }

    public int getReplyCode() {
        return replyCode;
    }

    public void setReplyCode(int replyCode) {
        this.replyCode = replyCode;
    }
}
