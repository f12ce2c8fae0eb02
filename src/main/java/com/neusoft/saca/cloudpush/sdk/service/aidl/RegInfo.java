/*
 * Parcelable registration record passed across binder calls; the public constructor sets three
 * fields, and defaultManuFacturer stays null until its setter runs.
 */
package com.neusoft.saca.cloudpush.sdk.service.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 注册信息：应用标识、包名、设备标识、厂商
 */
public class RegInfo implements Parcelable {

	private String appKey;
	private String appPackageName;
	private String deviceToken;
	private String defaultManuFacturer;

	public RegInfo(String appKey, String appPackageName, String deviceToken) {
		this.appKey = appKey;
		this.appPackageName = appPackageName;
		this.deviceToken = deviceToken;
	}

	/**
	 * Reads the four strings in the same order writeToParcel writes them; reordering either side
	 * shifts every later field into the wrong slot.
	 */
	protected RegInfo(Parcel in) {
		appKey = in.readString();
		appPackageName = in.readString();
		deviceToken = in.readString();
		defaultManuFacturer = in.readString();
	}

	public static final Creator<RegInfo> CREATOR = new Creator<RegInfo>() {
		@Override
		public RegInfo createFromParcel(Parcel in) {
			return new RegInfo(in);
		}

		@Override
		public RegInfo[] newArray(int size) {
			return new RegInfo[size];
		}
	};

	public String getAppKey() {
		return appKey;
	}

	public String getAppPackageName() {
		return appPackageName;
	}

	public void setDefaultManuFacturer(String defaultManuFacturer) {
		this.defaultManuFacturer = defaultManuFacturer;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// A still-null defaultManuFacturer is written as a null string and read back as null, so a
		// record parcelled before the setter runs keeps it empty.
		dest.writeString(appKey);
		dest.writeString(appPackageName);
		dest.writeString(deviceToken);
		dest.writeString(defaultManuFacturer);
	}
}
