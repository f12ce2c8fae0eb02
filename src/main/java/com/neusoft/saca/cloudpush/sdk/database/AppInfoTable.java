/*
 * Row bean for app_info; CloudPushDatabaseManager keys rows by appKey and replaces an existing row
 * on insert.
 */
package com.neusoft.saca.cloudpush.sdk.database;

/**
 * 已注册应用：应用标识与包名
 */
public class AppInfoTable {

	private String appKey;
	private String packageName;

	public String getAppKey() {
		return appKey;
	}

	public void setAppKey(String appKey) {
		this.appKey = appKey;
	}

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}
}
