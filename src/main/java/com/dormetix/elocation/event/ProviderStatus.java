/*
 * Immutable event holding one integer status code, fixed at construction.
 */
package com.dormetix.elocation.event;

/**
 * 描述：定位状态
 */
public class ProviderStatus {
    private int status;

    public ProviderStatus(int status) {
        this.status = status;
    }

    public int getStatus() {
        return status;
    }
}
