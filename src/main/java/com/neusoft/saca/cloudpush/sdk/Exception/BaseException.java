/*
 * Checked base exception for the push SDK, carrying only a message.
 */
package com.neusoft.saca.cloudpush.sdk.Exception;

/**
 * 云推送异常基类
 */
public class BaseException extends Exception {

	private static final long serialVersionUID = 1L;

	public BaseException(String message) {
		super(message);
	}
}
