/*
 * Shared base for push connections: holds url, device token, verify code and listener, builds the
 * query-string URL, and forwards results to the listener after a null check. onPushMessage parses
 * each message as JSON; objects with a messageIds field go to onOfflineMsg, everything else to
 * onMessage.
 */
package com.neusoft.saca.cloudpush.sdk.http;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 连接的公共部分：地址、设备标识、校验码，以及把结果交给监听者
 */
public abstract class BaseConnection {

	protected String url;
	protected String deviceToken;
	protected String verifyCode;
	protected ConnectionListener onConnectionListener;

	public void setOnConnectionListener(ConnectionListener listener) {
		this.onConnectionListener = listener;
	}

	/**
	 * 接入节点地址加上设备标识与校验码
	 */
	protected String getPushServerURL(String url) {
		// E.g. url "h/p" with token "a b" and code "c" gives "h/p?deviceToken=a+b&verifyCode=c";
		// if url already contains "?", "&" is used instead.
		StringBuilder sb = new StringBuilder(url).append(url.contains("?") ? '&' : '?')
				.append("deviceToken=").append(encode(deviceToken));
		if (!StringUtil.isEmpty(verifyCode)) {
			sb.append("&verifyCode=").append(encode(verifyCode));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			// A null value is sent as an empty parameter.
			return URLEncoder.encode(s == null ? "" : s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// UTF-8 support is required of every Java platform, so this branch is not reached in
			// practice.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 推送下来的消息；含 messageIds 的是离线消息通知
	 */
	protected void onPushMessage(ConnectionListener listener, String msg) {
		if (listener == null) {
			return;
		}
		if (isOfflineNotice(msg)) {
			listener.onOfflineMsg(msg);
		} else {
			listener.onMessage(msg);
		}
	}

	private static boolean isOfflineNotice(String msg) {
		try {
			JsonObject obj = JsonParser.parseString(msg).getAsJsonObject();
			return obj.has("messageIds");
		} catch (RuntimeException e) {
			// Text that is not a JSON object counts as an ordinary message.
			return false;
		}
	}

	protected void onSuccessful(ConnectionListener listener, ConnectionType type) {
		onSuccessful(listener, type, null);
	}

	protected void onSuccessful(ConnectionListener listener, ConnectionType type, String message) {
		if (listener != null) {
			listener.onSuccessful(type, message);
		}
	}

	protected void onClosed(ConnectionListener listener) {
		if (listener != null) {
			listener.onConnectionClosed();
		}
	}

	protected void onPushError(ConnectionListener listener, BaseException exception, String message) {
		if (listener != null) {
			listener.onError(exception, message);
		}
	}
}
