/*
 * Holds one long-lived TCP connection as a lazily built singleton, reusing a Netty bootstrap that
 * is configured once. connect records the target and starts the attempt on a single-thread
 * executor. On success the listener stores the channel and resets retry state. A failure, or a
 * later disconnect reported by NettyResponseHandler, goes through reConnect, which schedules
 * another connect on the event loop with a growing delay. close stops retries and both thread
 * pools, then drops the singleton so getInstance builds a fresh client.
 */
package com.dormetix.elocation.connect;

import android.util.Log;

import com.dormetix.elocation.event.ConnectionEvent;
import com.dormetix.elocation.util.HexStringUtils;
import com.dormetix.elocation.util.Logger;

import io.netty.bootstrap.Bootstrap;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.PooledByteBufAllocator;
import io.netty.buffer.Unpooled;
import io.netty.channel.Channel;
import io.netty.channel.ChannelFuture;
import io.netty.channel.ChannelFutureListener;
import io.netty.channel.ChannelInitializer;
import io.netty.channel.ChannelOption;
import io.netty.channel.ChannelPipeline;
import io.netty.channel.EventLoopGroup;
import io.netty.channel.nio.NioEventLoopGroup;
import io.netty.channel.socket.SocketChannel;
import io.netty.channel.socket.nio.NioSocketChannel;
import io.netty.handler.codec.DelimiterBasedFrameDecoder;
import io.netty.handler.timeout.IdleStateHandler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;

/**
 * 描述：单例模式下的class， 直接引用，作长连接的Socket客户端。
 */
public class NettyClient {

    private final Object mLock = new Object();

    private static volatile NettyClient INSTANCE = null;

    private Channel mChannel;

    private Bootstrap bootstrap = new Bootstrap();

    private EventLoopGroup worker;

    private ExecutorService mExecutor;

    /**
     * Keeps connect from queueing a second attempt. It is set inside the executor task and cleared
     * in its finally as soon as the connect call returns.
     */
    private boolean isConnecting;

    private int mReConnectNum = 1;

    /**
     * Only close clears this, which stops retries driven by channelInactive; a successful connect
     * sets it true again.
     */
    private boolean isReConnect = true;

    private String mHost;

    private int mPort;

    private NettyClient() {
        mExecutor = Executors.newSingleThreadExecutor();
        initNetty();
    }

    public static NettyClient getInstance() {
        if (INSTANCE == null) {
            synchronized (NettyClient.class) {
                if (INSTANCE == null) {
                    INSTANCE = new NettyClient();
                }
            }
        }
        return INSTANCE;
    }

    private void initNetty() {
        worker = new NioEventLoopGroup();
        bootstrap.group(worker);
        bootstrap.channel(NioSocketChannel.class);
        bootstrap.handler(new ChannelInitializer<SocketChannel>() {
            @Override
            protected void initChannel(SocketChannel sc) {
                // Stages run in order: idle detection, then framing on 0x7e delimiters, then the
                // handler. The decoder strips the delimiters and rejects frames longer than 1024
                // bytes.
                ChannelPipeline pipeline = sc.pipeline();
                //30秒没有数据写出，则为空闲状态
                pipeline.addLast(new IdleStateHandler(0, 30, 0));
                //解决黏包拆包的问题,消息之间用标识符分隔
                pipeline.addLast(new DelimiterBasedFrameDecoder(1024, Unpooled.copiedBuffer(new byte[]{0x7e}), Unpooled.copiedBuffer(new byte[]{0x7e, 0x7e})));
                //处理服务端响应
                pipeline.addLast(new NettyResponseHandler(NettyClient.this));
            }
        });

        bootstrap.option(ChannelOption.TCP_NODELAY, true);
        bootstrap.option(ChannelOption.SO_KEEPALIVE, true);
        bootstrap.option(ChannelOption.ALLOCATOR, PooledByteBufAllocator.DEFAULT);
        bootstrap.option(ChannelOption.CONNECT_TIMEOUT_MILLIS, 10000);
    }

    /**
     * <p>建立连接的方法
     */
    public void connect(final String host, final int port) {
        // Host and port are stored even when an attempt is already running, so later retries use
        // the latest target.
        mHost = host;
        mPort = port;
        if (!isConnecting) {
            mExecutor.execute(() -> {
                try {
                    if (isConnect()) {
                        // Closing the old channel still fires its channelInactive and reConnect,
                        // but that scheduled retry does nothing if the new connection is active by
                        // then.
                        mChannel.close();
                    }
                    isConnecting = true;
                    bootstrap.connect(host, port).addListener((ChannelFutureListener) channelFuture -> {
                        if (channelFuture.isSuccess()) {
                            Logger.i("NettyClient", "Netty建立与服务器连接，服务端地址：" + host + ":" + port);
                            isReConnect = true;
                            mReConnectNum = 1;
                            mChannel = channelFuture.channel();
                        } else {
                            Logger.i("NettyClient", "建立连接失败");
                            reConnect();
                        }
                    });
                } catch (Exception e) {
                    e.printStackTrace();
                    Logger.e("NettyClient", "连接建立异常");
                    EventBus.getDefault().post(new ConnectionEvent(1));
                } finally {
                    isConnecting = false;
                }
            });
        }
    }

    /**
     * 重连
     */
    public void reConnect() {
        Log.i("NettyClient", "isReConnect: " + isReConnect + " isConnect: " + isConnect());
        if (canReconnect()) {
            //重连时间也采用了叠加的方式
            int time = 5 * mReConnectNum;
            // The delay grows by 5 s per attempt and is capped at 300 s: attempt 1 waits 5 s,
            // attempt 4 waits 20 s, and attempt 60 and later wait 300 s.
            if (time > 300) {
                time = 300;
            }
            Log.i("NettyClient", time + "s后尝试重新连接");
            worker.schedule(() -> {
                // Checked again when the task fires, because the link may have recovered or close
                // may have run during the delay.
                if (canReconnect()) {
                    Log.i("NettyClient", "reConnect: 第" + mReConnectNum + "次重新连接");
                    connect(mHost, mPort);
                    mReConnectNum += 1;
                }
            }, time, TimeUnit.SECONDS);
        }
    }

    /**
     * 可以重连
     */
    private boolean canReconnect() {
        if (isReConnect && !isConnect()) {
            return true;
        }
        return false;
    }


    /**
     * 判断是否建立连接
     */
    public boolean isConnect() {
        return mChannel != null && mChannel.isActive();
    }

    /**
     * 关闭链接
     */
    public void shutdown() {
        try {
            if (mChannel != null && mChannel.isActive()) {
                // This blocks until the close completes. The resulting channelInactive still
                // schedules a retry unless close has already cleared isReConnect.
                mChannel.close().sync();
                mChannel = null;
                Logger.i("NettyClient", "Netty客户端连接已关闭");
            }
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void close() {
        // Cleared before shutdown so the disconnect it causes does not schedule a retry.
        isReConnect = false;
        shutdown();
        mExecutor.shutdown();
        worker.shutdownGracefully();
        INSTANCE = null;
    }

    /**
     * 发送字节数据。
     */
    public ChannelFuture sendDataAsync(byte[] bytes){
        // Returns null when bytes are null, no active channel exists, or the write throws;
        // otherwise it returns the write's future.
        if(bytes == null){
            return null;
        }
        try{
            if(null == mChannel || !mChannel.isActive()){
                Logger.e("NettyClient", "未建立与服务器的链接，无法发送数据...");
                return null;
            }
            // Bytes go out exactly as given, with no framing or escaping added here, and Netty
            // releases the buffer once it is written.
            ByteBuf bb = PooledByteBufAllocator.DEFAULT.buffer();
            bb.writeBytes(bytes);
            Logger.i("NettyClient", "发送数据: " + HexStringUtils.toHexString(bytes));
            return mChannel.writeAndFlush(bb);
        }catch(Exception e){
            Logger.e("NettyClient", "发送字节数组异常", e);
        }
        return null;
    }
}
