/*
 * State code posted on EventBus: 0 on connect, 1 on connect exception, 2 on disconnect.
 */
package com.dormetix.elocation.event;

public class ConnectionEvent {

    private int state;

    public ConnectionEvent(int state) {
        this.state = state;
    }

    public int getState() {
        return state;
    }
}
