/*
 * Labels for connection results passed to ConnectionListener.onSuccessful.
 */
package com.neusoft.saca.cloudpush.sdk.code;

/**
 * 连接结果的类型
 */
public enum ConnectionType {
	LOGIN, PASSWORD, CONNECTION, RECONNECTION, UNREGISTER
}
