package com.neusoft.saca.cloudpush.sdk.service.aidl;

import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.service.aidl.Message;

interface ICloudPushService {
    void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString);
    void disconnect();
    boolean isConnected();
    void heartbeat();
    int register(String httpurl, in RegInfo regInfo);
    int password(String httpurl, in RegInfo regInfo);
    int unregister(String httpurl, in RegInfo regInfo);
    int connect(String url, String deviceToken, String verfiCode, boolean isReconnect);
    int sendMessage(String target, in Message message);
    String getDeviceToken();
    void setDebug(boolean flag);
}
