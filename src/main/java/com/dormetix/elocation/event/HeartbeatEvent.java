/*
 * Carries the Netty idle state that NettyResponseHandler posts on EventBus when a channel goes
 * idle.
 */
package com.dormetix.elocation.event;

import io.netty.handler.timeout.IdleState;

public class HeartbeatEvent {
    private IdleState state;

    public HeartbeatEvent(IdleState state) {
        this.state = state;
    }

    public IdleState getState() {
        return state;
    }
}
