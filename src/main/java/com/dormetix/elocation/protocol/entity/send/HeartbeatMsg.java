package com.dormetix.elocation.protocol.entity.send;

import com.dormetix.elocation.protocol.entity.PackageMsg;

/**
 * <p>Name: HeartbeatMsg
 * <p>Description 心跳包
 */
public class HeartbeatMsg extends PackageMsg {

}
