/*
 * Models one JT808 message as a header, a raw body and a one-byte check code. Subclasses for each
 * message type add their own decoded fields and share these three through protected access, which
 * lets ServerCommonRespMsg adopt a parsed package wholesale. The header fields are what
 * ProtocolUtils.generateMsgHeader writes: message ID, body properties, phone number, flow ID and,
 * only when the sub-package flag is set, the package info field.
 */
package com.dormetix.elocation.protocol.entity;

/**
 * 描述：JT808 消息包：消息头、消息体、校验码
 */
public class PackageMsg {

    protected MsgHeader msgHeader;

    /**
     * Raw body bytes; the header's msgBodyLength is set separately, and nothing here keeps the two
     * in step.
     */
    protected byte[] msgBody;

    /**
     * ProtocolUtils.getCheckCode computes such a value as the XOR of a byte range.
     */
    protected byte checkCode;

    public MsgHeader getMsgHeader() {
        return msgHeader;
    }

    public void setMsgHeader(MsgHeader msgHeader) {
        this.msgHeader = msgHeader;
    }

    public byte[] getMsgBody() {
        return msgBody;
    }

    public void setMsgBody(byte[] msgBody) {
        this.msgBody = msgBody;
    }

    public byte getCheckCode() {
        return checkCode;
    }

    public void setCheckCode(byte checkCode) {
        this.checkCode = checkCode;
    }

    /**
     * 消息头
     */
    public static class MsgHeader {
        //消息ID
        private int msgId;
        //消息体属性
        private int msgBodyProps;
        //消息体长度
        private int msgBodyLength;
        //加密类型
        private int encryptionType;
        //是否分包
        private boolean hasSubPackage;
        //保留位
        private String reservedBit;
        //终端手机号
        private String phoneNumber;
        //流水号
        private int flowId;
        //消息包封装项
        private int packageInfoField;
        //消息总包数
        private int totalSubPackage;
        //包序号
        private int subPackageSeq;

        /**
         * Written into the header as two big-endian bytes, so only the low 16 bits are sent.
         */
        public int getMsgId() {
            return msgId;
        }

        public void setMsgId(int msgId) {
            this.msgId = msgId;
        }

        /**
         * ProtocolUtils.generateMsgBodyProps derives this value from a body length.
         */
        public int getMsgBodyProps() {
            return msgBodyProps;
        }

        public void setMsgBodyProps(int msgBodyProps) {
            this.msgBodyProps = msgBodyProps;
        }

        public int getMsgBodyLength() {
            return msgBodyLength;
        }

        public void setMsgBodyLength(int msgBodyLength) {
            this.msgBodyLength = msgBodyLength;
        }

        public void setEncryptionType(int encryptionType) {
            this.encryptionType = encryptionType;
        }

        public boolean isHasSubPackage() {
            return hasSubPackage;
        }

        public void setHasSubPackage(boolean hasSubPackage) {
            this.hasSubPackage = hasSubPackage;
        }

        public void setReservedBit(String reservedBit) {
            this.reservedBit = reservedBit;
        }

        /**
         * Left-padded with zeros to 12 digits and packed into 6 BCD bytes in the header: "12345"
         * is sent as "000000012345".
         */
        public String getPhoneNumber() {
            return phoneNumber;
        }

        public void setPhoneNumber(String phoneNumber) {
            this.phoneNumber = phoneNumber;
        }

        /**
         * Written as two bytes, so a flow ID of 65536 goes out as 0.
         */
        public int getFlowId() {
            return flowId;
        }

        public void setFlowId(int flowId) {
            this.flowId = flowId;
        }

        /**
         * Written as four bytes after the flow ID only when isHasSubPackage is true, which makes
         * the header 16 bytes instead of 12.
         */
        public int getPackageInfoField() {
            return packageInfoField;
        }

        public void setPackageInfoField(int packageInfoField) {
            this.packageInfoField = packageInfoField;
        }

        public void setTotalSubPackage(int totalSubPackage) {
            this.totalSubPackage = totalSubPackage;
        }

        public void setSubPackageSeq(int subPackageSeq) {
            this.subPackageSeq = subPackageSeq;
        }
    }
}
