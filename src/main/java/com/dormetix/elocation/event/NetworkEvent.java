/*
 * Immutable event carrying a single enabled flag, set once in the constructor.
 */
package com.dormetix.elocation.event;

/**
 * 描述：网络事件
 */
public class NetworkEvent {
    private boolean enable;
    public NetworkEvent(boolean enable) {
        this.enable = enable;
    }

    public boolean isEnable() {
        return enable;
    }
}
