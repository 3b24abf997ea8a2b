/*
 * Final pipeline stage, which turns received frames and connection changes into EventBus posts.
 * Each frame is copied out, unescaped by ProtocolUtils, and parsed by MsgDecoder into a
 * PackageMsg. It is then built into a typed message chosen by message ID and posted. Lifecycle
 * callbacks post ConnectionEvent and HeartbeatEvent, and a disconnect hands control back to
 * NettyClient.reConnect.
 */
package com.dormetix.elocation.connect;

import com.dormetix.elocation.event.ConnectionEvent;
import com.dormetix.elocation.event.HeartbeatEvent;
import com.dormetix.elocation.protocol.code.MsgDecoder;
import com.dormetix.elocation.protocol.entity.PackageMsg;
import com.dormetix.elocation.protocol.entity.receive.RegisterRespMsg;
import com.dormetix.elocation.protocol.entity.receive.ServerCommonRespMsg;
import com.dormetix.elocation.protocol.entity.receive.TextMsgIssuedRespMsg;
import com.dormetix.elocation.util.HexStringUtils;
import com.dormetix.elocation.util.Logger;
import com.dormetix.elocation.util.ProtocolUtils;

import io.netty.buffer.ByteBuf;
import io.netty.channel.ChannelHandlerContext;
import io.netty.channel.SimpleChannelInboundHandler;
import io.netty.handler.timeout.IdleStateEvent;

import org.greenrobot.eventbus.EventBus;

/**
 * Netty响应事件处理
 */
public class NettyResponseHandler extends SimpleChannelInboundHandler<Object> {

    /**
     * NettyClient's initializer creates a new handler, and so a new decoder, for each channel.
     */
    private MsgDecoder mDecoder;

    private NettyClient mClient;

    public NettyResponseHandler(NettyClient client) {
        this.mDecoder = new MsgDecoder();
        this.mClient = client;
    }

    /**
     * 当客户端连接服务器完成就会触发该方法
     */
    @Override
    public void channelActive(ChannelHandlerContext ctx) throws Exception {
        super.channelActive(ctx);
        Logger.i("NettyResponseHandler", "channelActive: ------连接成功------");
        EventBus.getDefault().post(new ConnectionEvent(0));
    }

    /**
     * 当客户端断开服务器连接后，就会触发
     */
    @Override
    public void channelInactive(ChannelHandlerContext ctx) throws Exception {
        super.channelInactive(ctx);
        Logger.i("NettyResponseHandler", "channelInactive: ------连接断开------");
        EventBus.getDefault().post(new ConnectionEvent(2));
        // NettyClient decides whether to retry and skips it after close or when a newer channel is
        // already active.
        mClient.reConnect();
    }

    /**
     * 心跳请求处理，每隔一段时间没有读取或写入消息，触发IdleStateEvent
     */
    @Override
    public void userEventTriggered(ChannelHandlerContext ctx, Object evt) throws Exception {
        super.userEventTriggered(ctx, evt);
        // The 30 s writer-idle timeout set in NettyClient arrives here as WRITER_IDLE; super
        // passes the event on along the pipeline.
        if (evt instanceof IdleStateEvent) {
            EventBus.getDefault().post(new HeartbeatEvent(((IdleStateEvent) evt).state()));
        }
    }

    /**
     * 客户端接收到信息会触发该方法。
     */
    @Override
    protected void channelRead0(ChannelHandlerContext ctx, Object msg) {
        // The delimiter decoder has already removed the 0x7e markers, and the base class releases
        // this buffer after the method returns.
        ByteBuf buff = (ByteBuf) msg;
        int readableBytes = buff.readableBytes();
        if (readableBytes <= 0) {
            return;
        }

        byte[] bt = new byte[readableBytes];
        buff.readBytes(bt);
        Logger.i("NettyResponseHandler","接受数据: "+HexStringUtils.toHexString(bt));
        final PackageMsg packageMsg = mDecoder.bytesToPackageMsg(ProtocolUtils.doEscape4Receive(bt));
        //根据不同的消息ID，构造不同的包体，再分发出去
        processMsg(packageMsg);
    }

    /**
     * 根据不同的消息ID，构造不同的包体，再分发出去
     */
    private void processMsg(PackageMsg packageMsg) {
        int msgId = packageMsg.getMsgHeader().getMsgId();
        // IDs other than these three are parsed but ignored, and nothing is posted for them.
        switch (msgId){
            //平台通用应答
            case 0x8001:
                ServerCommonRespMsg serverCommonRespMsg = mDecoder.toServerCommonRepMsg(packageMsg);
                EventBus.getDefault().post(serverCommonRespMsg);
                break;
            //注册返回
            case 0x8100:
                RegisterRespMsg registerRepMsg = mDecoder.toRegisterRepMsg(packageMsg);
                EventBus.getDefault().post(registerRepMsg);
                break;
            //文本信息下发
            case 0x8300:
                TextMsgIssuedRespMsg textMsgIssuedRepMsg = mDecoder.toTextMsgIssuedRepMsg(packageMsg);
                EventBus.getDefault().post(textMsgIssuedRepMsg);
                break;
        }
    }

    @Override
    public void exceptionCaught(ChannelHandlerContext ctx, Throwable cause) throws Exception {
        Logger.print(cause);
        // Closing fires channelInactive, so any pipeline error, including a frame that is too
        // long, ends in a disconnect event and a retry.
        ctx.close();
    }
}
