/*
 * messageIds has only a getter and deviceToken only a setter: the first is read from parsed JSON,
 * the second is added locally.
 */
package com.neusoft.saca.cloudpush.sdk.message;

import java.util.List;

/**
 * 离线消息通知：连接时服务器送达的离线消息ID，回执给离线消息地址
 */
public class OfflineMessageResp {

	private List<Long> messageIds;
	private String deviceToken;

	public List<Long> getMessageIds() {
		return messageIds;
	}

	public void setDeviceToken(String deviceToken) {
		this.deviceToken = deviceToken;
	}
}
