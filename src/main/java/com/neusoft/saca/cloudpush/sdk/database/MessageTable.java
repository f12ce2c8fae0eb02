/*
 * Row bean for the message table and base of MessageEncTable, filled by CloudPushDatabaseManager's
 * reader.
 */
package com.neusoft.saca.cloudpush.sdk.database;

/**
 * 已收到的消息，用于按消息ID去重
 */
public class MessageTable {

	private long id;
	private long msgId;
	private String appKey;
	private String content;
	private long receiveTime;

	public long getId() {
		return id;
	}

	/**
	 * Package-private, so only the database package sets the autoincrement row id; msgId is a
	 * separate column.
	 */
	void setId(long id) {
		this.id = id;
	}

	public long getMsgId() {
		return msgId;
	}

	public void setMsgId(long msgId) {
		this.msgId = msgId;
	}

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public long getReceiveTime() {
		return receiveTime;
	}

	public void setReceiveTime(long receiveTime) {
		this.receiveTime = receiveTime;
	}
}
