/*
 * Callable wrapper so an executor can send the offline-message receipt off the calling thread; its
 * result is offlineMessageOk's result, and its exceptions surface through Future.get.
 */
package com.neusoft.saca.cloudpush.sdk.task;

import com.neusoft.saca.cloudpush.sdk.http.HTTPPersistentConnection;
import com.neusoft.saca.cloudpush.sdk.message.OfflineMessageResp;

import java.util.concurrent.Callable;

/**
 * 把收到的离线消息ID回执给服务器
 */
public class OfflineMsgUpdateTask implements Callable<Boolean> {

	private HTTPPersistentConnection sender;
	private OfflineMessageResp resp;

	public OfflineMsgUpdateTask(HTTPPersistentConnection sender, OfflineMessageResp resp) {
		this.sender = sender;
		this.resp = resp;
	}

	@Override
	public Boolean call() throws Exception {
		return sender.offlineMessageOk(resp);
	}
}
