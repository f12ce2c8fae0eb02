/*
 * Event posted by WXPayEntryActivity carrying the pay response's errCode unchanged.
 */
package com.neusoft.hkgl.event;

public class WxPayResultEvent {

    private final int payStatus;

    public WxPayResultEvent(int payStatus) {
        this.payStatus = payStatus;
    }

    public int getPayStatus() {
        return payStatus;
    }
}
