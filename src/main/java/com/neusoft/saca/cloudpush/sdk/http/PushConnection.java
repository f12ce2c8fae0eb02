/*
 * Contract for the long-lived link to an access node, driven by start, heartbeat, sendAck and
 * stop.
 */
package com.neusoft.saca.cloudpush.sdk.http;

/**
 * 与接入节点的长连接
 */
public interface PushConnection {

	void setOnConnectionListener(ConnectionListener listener);

	void start(boolean util);

	boolean isStoped();

	int sendAck();

	boolean heartbeat();

	void stop();

	boolean isConnected();
}
