/*
 * MessageTable row with one extra int column, time, stored in message_enc.
 */
package com.neusoft.saca.cloudpush.sdk.database;

/**
 * 尚未解密的加密消息，time 为已尝试解密的次数
 */
public class MessageEncTable extends MessageTable {

	private int time;

	public int getTime() {
		return time;
	}

	public void setTime(int time) {
		this.time = time;
	}
}
