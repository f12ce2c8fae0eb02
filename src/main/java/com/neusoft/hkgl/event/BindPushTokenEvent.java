/*
 * Immutable event object carrying one boolean flag fixed at construction.
 */
package com.neusoft.hkgl.event;

public class BindPushTokenEvent {

    private final boolean bindPushToken;

    public BindPushTokenEvent(boolean bindPushToken) {
        this.bindPushToken = bindPushToken;
    }

    public boolean isBindPushToken() {
        return bindPushToken;
    }
}
