/*
 * Builds and sends the terminal's protocol messages over a NettyClient: registration,
 * authentication, heartbeat and location upload. Each sender fills a header with its message id,
 * the configured phone number and the next value from flowId, encodes the message with the shared
 * MsgEncoder and sends the bytes asynchronously. Send failures are logged from the future's
 * listener, and exceptions while building or encoding are printed and swallowed. A successful
 * location upload removes that event from LocationRepository, so stored rows are the ones still
 * waiting to be sent.
 */
package com.dormetix.elocation.protocol;

import android.annotation.SuppressLint;

import com.dormetix.elocation.connect.NettyClient;
import com.dormetix.elocation.event.LocationEvent;
import com.dormetix.elocation.local.LocationRepository;
import com.dormetix.elocation.local.config.ConfigInfo;
import com.dormetix.elocation.protocol.code.MsgEncoder;
import com.dormetix.elocation.protocol.entity.PackageMsg;
import com.dormetix.elocation.protocol.entity.send.HeartbeatMsg;
import com.dormetix.elocation.protocol.entity.send.LocationUpLoadMsg;
import com.dormetix.elocation.protocol.entity.send.TerminalAuthenticationMsg;
import com.dormetix.elocation.protocol.entity.send.TerminalRegisterMsg;
import com.dormetix.elocation.util.BitOperation;
import com.dormetix.elocation.util.Logger;

import io.netty.channel.ChannelFutureListener;

import java.text.SimpleDateFormat;

public class TerminalRequest {

    private NettyClient mNettyClient;
    /*
    * 流水号
    * */
    private int flowId;

    private String mPhoneNumber;
    /*
    * 终端id
    * */
    private String mTerminalId;
    /*
    *车牌号
    * */
    private String mCarNumber;
    /*
    * 编码器
    * */
    private MsgEncoder mEncoder;


    /**
     * Phone number, terminal id and plate are read from the ConfigInfo once here, so later changes
     * to that config do not reach this instance.
     */
    public TerminalRequest(NettyClient nettyClient, ConfigInfo configInfo) {
        mNettyClient = nettyClient;
        mPhoneNumber = configInfo.getPhoneNumber();
        mTerminalId = configInfo.getTerminalId();
        mCarNumber = configInfo.getCarNumber();
        mEncoder = new MsgEncoder();
    }

    /*
    * 注册校验
    * */
    public void onTerminalRegister() {
        try {
            TerminalRegisterMsg terminalRegisterMsg = new TerminalRegisterMsg();
            PackageMsg.MsgHeader msgHeader = new PackageMsg.MsgHeader();
            msgHeader.setMsgId(0x0100);
            msgHeader.setPhoneNumber(mPhoneNumber);
            msgHeader.setFlowId(flowId());
            terminalRegisterMsg.setMsgHeader(msgHeader);
            // Province and city ids are 0, manufacturer and type "0" and plate colour 1 for every
            // registration.
            terminalRegisterMsg.setProvinceId(0);
            terminalRegisterMsg.setCityId(0);
            terminalRegisterMsg.setManufacturerId("0");
            terminalRegisterMsg.setTerminalType("0");
            terminalRegisterMsg.setTerminalId(mTerminalId);
            terminalRegisterMsg.setLicensePlateColor(1);
            terminalRegisterMsg.setLicensePlate(mCarNumber);

            // The async result is only checked for logging; the method returns before the send
            // completes.
            byte[] bytes = mEncoder.encodeTerminalRegisterMsg(terminalRegisterMsg);

            mNettyClient.sendDataAsync(bytes).addListener((ChannelFutureListener) future -> {
                if (!future.isSuccess()) {
                    Logger.e("TerminalRequest", "发送注册消息失败", future.cause());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * 鉴权校验
    * */
    public void onTerminalAuth(String authCode) {
        try {
            TerminalAuthenticationMsg terminalAuthenticationMsg = new TerminalAuthenticationMsg();
            PackageMsg.MsgHeader msgHeader = new PackageMsg.MsgHeader();
            msgHeader.setMsgId(0x0102);
            msgHeader.setPhoneNumber(mPhoneNumber);
            msgHeader.setFlowId(flowId());
            terminalAuthenticationMsg.setMsgHeader(msgHeader);
            terminalAuthenticationMsg.setAuthCode(authCode);

            byte[] bytes = mEncoder.encodeTerminalAuthMsg(terminalAuthenticationMsg);

            mNettyClient.sendDataAsync(bytes).addListener((ChannelFutureListener) future -> {
                if (!future.isSuccess()) {
                    Logger.e("TerminalRequest", "发送鉴权消息失败", future.cause());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /*
    * 心跳协议
    * */
    public void onHeartbeat() {
        try {
            HeartbeatMsg heartbeatMsg = new HeartbeatMsg();
            PackageMsg.MsgHeader msgHeader = new PackageMsg.MsgHeader();
            msgHeader.setMsgId(0x0002);
            msgHeader.setPhoneNumber(mPhoneNumber);
            msgHeader.setFlowId(flowId());
            heartbeatMsg.setMsgHeader(msgHeader);

            byte[] bytes = mEncoder.encodeHeartbeatMsg(heartbeatMsg);

            mNettyClient.sendDataAsync(bytes).addListener((ChannelFutureListener) future -> {
                if (!future.isSuccess()) {
                    Logger.e("TerminalRequest", "发送心跳消息失败", future.cause());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     *上传位置
     */
    @SuppressLint("SimpleDateFormat")
    public void onLocationUpload(LocationEvent locationEvent) {
        try {
            LocationUpLoadMsg locationUpLoadMsg = new LocationUpLoadMsg();
            PackageMsg.MsgHeader msgHeader = new PackageMsg.MsgHeader();
            msgHeader.setMsgId(0x0200);
            msgHeader.setPhoneNumber(mPhoneNumber);
            msgHeader.setFlowId(flowId());
            locationUpLoadMsg.setMsgHeader(msgHeader);
            locationUpLoadMsg.setWarningFlagField(0);
            locationUpLoadMsg.setStatusField(3);
            // Coordinates are scaled by one million, e.g. 31.5 becomes 31500000.
            locationUpLoadMsg.setLatitude((float) (locationEvent.getLatitude()*1e6));
            locationUpLoadMsg.setLongitude((float) (locationEvent.getLongitude()*1e6));
            locationUpLoadMsg.setElevation(locationEvent.getElevation());
            // Speed is multiplied by 36, so 10 becomes 360.
            locationUpLoadMsg.setSpeed(locationEvent.getSpeed() * 36.0f);
            locationUpLoadMsg.setDirection(locationEvent.getDirection());
            // Time is formatted as twelve digits with a two-digit year, in the default time zone.
            locationUpLoadMsg.setTime(new SimpleDateFormat("yyMMddHHmmss").format(locationEvent.getTime()));

            // Mileage is divided by 100 and truncated to int before being packed into four bytes,
            // e.g. 2550 gives 25; in each appended item the second argument equals the byte count
            // of the third.
            byte[] mileBytes = BitOperation.integerTo4Bytes((int)(locationEvent.getMileage()/100f));
            locationUpLoadMsg.getAppendMessages().add(new LocationUpLoadMsg.AppendMsg(0x01, 0x04, mileBytes));
            byte[] satellitesBytes = BitOperation.integerTo1Bytes(locationEvent.getSatellitesCount());
            locationUpLoadMsg.getAppendMessages().add(new LocationUpLoadMsg.AppendMsg(0x31, 0x01, satellitesBytes));

            byte[] bytes = mEncoder.encodeLocationUploadMsg(locationUpLoadMsg);

            // Deleting only on success keeps the event in the local table when sending fails, so
            // it can still be found through queryAllData.
            mNettyClient.sendDataAsync(bytes).addListener((ChannelFutureListener) future -> {
                if (future.isSuccess()) {
                    LocationRepository.getInstance().deleteData(locationEvent);
                } else {
                    Logger.e("TerminalRequest", "发送位置数据失败", future.cause());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            Logger.print(e);
        }
    }

    /**
     * Returns the current value and then increments it; once it has reached Integer.MAX_VALUE it
     * restarts at 0 first, so values run from 0 to MAX_VALUE - 1 and never overflow to negative.
     */
    public int flowId() {
        if(flowId == Integer.MAX_VALUE) {
            flowId = 0;
        }
        return flowId++;
    }
}
