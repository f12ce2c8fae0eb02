/*
 * Posts JSON to the push server through one shared OkHttpClient. login, password and unregister
 * each serialize a RegInfo, post it on a new thread to url plus a path segment, and report either
 * the body as success or a ConnectionException, tagged with the matching ConnectionType.
 * offlineMessageOk posts to url itself and blocks.
 */
package com.neusoft.saca.cloudpush.sdk.http;

import com.neusoft.saca.cloudpush.sdk.Exception.ConnectionException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.message.OfflineMessageResp;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.squareup.okhttp.MediaType;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.RequestBody;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * 与推送服务器的HTTP请求：注册、取密钥、反注册、离线消息回执
 */
public class HTTPPersistentConnection extends BaseConnection {

	private static final String TAG = "HTTPPersistentConnection";
	private static final MediaType JSON = MediaType.parse("application/json; charset=utf-8");
	private static final OkHttpClient CLIENT = new OkHttpClient();

	public HTTPPersistentConnection(String url, String deviceToken, String verifyCode) {
		this.url = url;
		this.deviceToken = deviceToken;
		this.verifyCode = verifyCode;
	}

	public void login(RegInfo regInfo) {
		request("register", regInfo, ConnectionType.LOGIN);
	}

	public void password(RegInfo regInfo) {
		request("password", regInfo, ConnectionType.PASSWORD);
	}

	public void unregister(RegInfo regInfo) {
		request("unregister", regInfo, ConnectionType.UNREGISTER);
	}

	/**
	 * 回执离线消息ID，成功返回true
	 */
	public boolean offlineMessageOk(OfflineMessageResp resp) throws IOException {
		// Runs on the caller's thread; true only for a 2xx status, while network failures throw
		// IOException.
		return post(url, JsonUtil.toJson(resp)).isSuccessful();
	}

	private void request(final String path, final RegInfo regInfo, final ConnectionType type) {
		// E.g. url "h/push" and path "register" give "h/push/register", the same as url "h/push/".
		final String target = (url.endsWith("/") ? url : url + "/") + path;
		// Each request gets its own thread; listener callbacks run on it, not on the main thread.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					Response response = post(target, JsonUtil.toJson(regInfo));
					// Read before the status check so success and error reports both include it.
					String body = response.body().string();
					if (response.isSuccessful()) {
						onSuccessful(onConnectionListener, type, body);
					} else {
						String errMsg = type + " failed: HTTP " + response.code() + " " + body;
						onPushError(onConnectionListener, new ConnectionException(errMsg), errMsg);
					}
				} catch (IOException | RuntimeException e) {
					// Reached for network errors and runtime failures such as an unparsable
					// target, both reported as ConnectionException.
					CPLog.e(TAG, type + " error: " + target, e);
					onPushError(onConnectionListener, new ConnectionException(String.valueOf(e.getMessage())), "http connect to server error: " + target);
				}
			}
		}).start();
	}

	private static Response post(String target, String json) throws IOException {
		Request request = new Request.Builder().url(target).post(RequestBody.create(JSON, json)).build();
		return CLIENT.newCall(request).execute();
	}
}
