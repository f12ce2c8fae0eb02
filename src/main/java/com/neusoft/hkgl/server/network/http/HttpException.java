/*
 * Checked exception for HTTP-layer failures; each of its four constructors only passes an optional
 * message and cause to Exception.
 */
package com.neusoft.hkgl.server.network.http;

public class HttpException extends Exception {
	private static final long serialVersionUID = 4010634120321127684L;

	public HttpException() {
		super();
	}

	public HttpException(String detailMessage) {
		super(detailMessage);
	}
	
	public HttpException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public HttpException(Throwable throwable) {
		super(throwable);
	}
	
}
