/*
 * Push message body parsed from JSON by field name; only title, content, extras and androidExtras
 * have setters, so those four can be replaced after parsing while the rest stay as received.
 */
package com.neusoft.saca.cloudpush.sdk.message;

/**
 * 推送消息。msgId 为首个字段：WebSocketConnection 从第9个字符起取到首个逗号作为回执的消息ID
 */
public class CloudPushMessage {

	private long msgId;
	private String appKey;
	private String type;
	private String title;
	private String content;
	private String extras;
	private String androidExtras;
	private int encrypt;

	/**
	 * The getter name differs from the field, but the JSON key is still msgId, since Gson maps by
	 * field name.
	 */
	public long getMessageId() {
		return msgId;
	}

	public String getAppKey() {
		return appKey;
	}

	public String getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getExtras() {
		return extras;
	}

	public void setExtras(String extras) {
		this.extras = extras;
	}

	public String getAndroidExtras() {
		return androidExtras;
	}

	public void setAndroidExtras(String androidExtras) {
		this.androidExtras = androidExtras;
	}

	public int getEncrypt() {
		return encrypt;
	}
}
