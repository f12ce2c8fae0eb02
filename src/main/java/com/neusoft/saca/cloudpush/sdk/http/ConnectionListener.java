/*
 * Connection callbacks; BaseConnection's helpers invoke all but the one-argument onError, and HTTP
 * results arrive on a background thread.
 */
package com.neusoft.saca.cloudpush.sdk.http;

import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;

/**
 * 连接事件的接收者
 */
public interface ConnectionListener {

	void onMessage(String message);

	void onOfflineMsg(String message);

	void onError(BaseException be);

	void onError(BaseException be, String message);

	void onConnectionClosed();

	void onSuccessful(ConnectionType type, String message);
}
