/*
 * Wraps a Java-WebSocket client as a push connection: the constructors turn a registration URL
 * into a WebSocket URL, start() builds a client and blocks until connecting ends, and the client's
 * callbacks forward messages, openings, closings and errors to the inherited listener. Messages
 * starting with HEATBEAT_MSG are answered with a ping; any other message is passed on and
 * acknowledged with a reply. The status methods read the shared wsClient, treating a null client
 * as closed.
 */
package com.neusoft.saca.cloudpush.sdk.http;

import com.neusoft.saca.cloudpush.sdk.Exception.ConnectionException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.net.URI;
import java.net.URISyntaxException;
import java.nio.channels.NotYetConnectedException;
import java.util.Calendar;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ServerHandshake;

public class WebSocketConnection extends BaseConnection implements PushConnection {
	private static final String TAG = "WebSocketConnection";
	public static final String HEATBEAT_MSG = "{ok:1}";

	private WebSocketClient wsClient ;
	private Calendar heartbeatTime = Calendar.getInstance();

	public WebSocketConnection(String url) {
		initWs(url);
	}

	public WebSocketConnection(String url, String deviceToken) {
		initWs(url);
		this.deviceToken = deviceToken;
	}
	
	public WebSocketConnection(String url, String deviceToken, String verifyCode) {
		initWs(url);
		this.deviceToken = deviceToken;
		this.verifyCode = verifyCode;
	}

	private void initWs(String url) {
		if (null != url) {
			this.url = url.replace("http://", "ws://").replace("https://", "wss://").replace("/reg", "/websocket");
		}
	}

	@Override
	public void start(boolean util) {
		CPLog.d(TAG, "start: " + this.url);

		boolean result = pushConnect();
		CPLog.d(TAG, "result=" + result);
	}

	/**
	 * Returns false only when the URI is malformed; after any other outcome, including a failed or
	 * interrupted connect, it returns true, with failures reported through the callbacks.
	 */
	private boolean pushConnect() {
		try {			
			CPLog.d(TAG, "start: " + this.url);
			wsClient = new WebSocketClient(new URI(this.getPushServerURL(this.url))) {
				@Override
				public void onMessage(String msg) {
					CPLog.d(TAG, "onMessage recv msg: "+ msg);
					if(msg != null && msg.indexOf(HEATBEAT_MSG) == 0) {
						sendPing();//心跳回复
					} else {
						onPushMessage(onConnectionListener, msg);
						try {
							// The acknowledgement is the text from index 9 up to the next comma,
							// prefixed with msgid:, so a message whose part from index 9 on is
							// abc,def gets the reply msgid:abc. A message too short, or with no
							// comma after index 9, throws an IndexOutOfBoundsException, which is
							// logged and skips the reply.
							String msgBody = msg.substring(9);
				            send("msgid:" + msgBody.substring(0, msgBody.indexOf(",")));
						} catch (IndexOutOfBoundsException e) {//解析msg时出错
							CPLog.e(TAG, "onMessage recv msg error: " + msg, e);
						} catch (NotYetConnectedException e) {//出错时连接断开
						}          
					}
					
				}

				@Override
				public void onOpen(ServerHandshake handshake) {
					CPLog.d(TAG, "onOpen recv msg: "+ getURI());
					onSuccessful(onConnectionListener, ConnectionType.CONNECTION);
				}

				@Override
				public void onClose(int code, String reason, boolean remote) {
					onClosed(onConnectionListener);
					// CloseFrame.NORMAL (1000) is the WebSocket normal-closure code; any other code is also
					// reported as an error.
					if(code == CloseFrame.NORMAL) {
						CPLog.d(TAG, "normal onClose: " + getURI() + "; Code: " + code + " " + reason);
					} else {
						CPLog.d(TAG, "except onClose: " + getURI() + "; Code: " + code + " " + reason);
						String errMsg = "websocket Code: " + code + " " + reason;
						onPushError(onConnectionListener, new ConnectionException(errMsg), errMsg);
					}
				}

				@Override
				public void onError(Exception exception) {
					onClosed(onConnectionListener);
					String connectServerErrorMsg = "socket connect to server error: " + url;
					CPLog.e(TAG, "onOpen recv msg: ", exception);
					
					onPushError(onConnectionListener, new ConnectionException(exception.getMessage()), connectServerErrorMsg);
				}
			};
			try {
				// Blocks the calling thread until the handshake succeeds or fails.
				wsClient.connectBlocking();
			} catch (InterruptedException e) {
				onClosed(onConnectionListener);
				CPLog.e(TAG, "connect error. ", e);
			}
			return true;
		} catch (URISyntaxException e) {
			onClosed(onConnectionListener);
			CPLog.e(TAG, "url: " + this.url + " is not a valid WebSocket URI");
		}
		return false;
	}

	@Override
	public boolean isStoped() {
		return wsClient != null ? wsClient.isClosed() : true;
	}

	@Override
	public int sendAck() {		
		if(null != wsClient){
			wsClient.sendPing();
		}
		return 0;
	}

	@Override
	public boolean heartbeat() {		
		// A client that is missing or not open is reported to the listener as closed each time
		// this is called.
		if(null != wsClient && wsClient.isOpen()){
			return true;
		} else {
			CPLog.d(TAG,"websocket is closed. ");
			onClosed(onConnectionListener);
			return false;
		}
	}

	@Override
	public void stop() {
		if (null != wsClient) {
			CPLog.d(TAG, "close websockete connect");
			// The listener is told of the close before closeBlocking waits for the closing
			// handshake to end.
			onClosed(onConnectionListener);
			try {
				wsClient.closeBlocking();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public boolean isConnected() {
		return wsClient != null ? wsClient.isOpen() : false;
	}
}
