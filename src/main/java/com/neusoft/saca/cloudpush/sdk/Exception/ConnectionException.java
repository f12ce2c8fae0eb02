/*
 * Checked exception that HTTPPersistentConnection builds from HTTP failures and passes to
 * listeners.
 */
package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * 与推送服务器的连接异常
 */
public class ConnectionException extends BaseException {

	private static final long serialVersionUID = 1L;

	public ConnectionException(String message) {
		super(message);
	}
}
