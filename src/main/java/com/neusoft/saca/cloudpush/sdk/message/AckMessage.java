/*
 * Holds the server's registration reply; Gson fills the private fields by reflection from JSON
 * keys named like them, and with no setters each instance is read-only after parsing.
 */
package com.neusoft.saca.cloudpush.sdk.message;

/**
 * 服务器应答：注册（设备标识、接入节点）与密钥
 */
public class AckMessage {

	private String appKey;
	private String deviceToken;
	private String verificationCode;
	private String accessNodeURL;
	private String pwd;
	private String salt;

	public String getAppKey() {
		return appKey;
	}

	public String getDeviceToken() {
		return deviceToken;
	}

	public String getVerificationCode() {
		return verificationCode;
	}

	public String getAccessNodeURL() {
		return accessNodeURL;
	}

	public String getPwd() {
		return pwd;
	}

	public String getSalt() {
		return salt;
	}
}
