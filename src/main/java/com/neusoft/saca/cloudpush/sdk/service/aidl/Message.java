/*
 * Parcelable wrapper for one upstream message string so it can cross a binder call; the parcel
 * holds just that string.
 */
package com.neusoft.saca.cloudpush.sdk.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 上行消息
 */
public class Message implements Parcelable {

	private String content;

	public Message(String content) {
		this.content = content;
	}

	/**
	 * Reads exactly one string, matching the single writeString in writeToParcel; adding a field
	 * means changing both in the same order.
	 */
	protected Message(Parcel in) {
		content = in.readString();
	}

	public static final Creator<Message> CREATOR = new Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(content);
	}
}
