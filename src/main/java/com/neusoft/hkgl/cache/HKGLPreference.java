/*
 * Keeps login details, a session token, permission-prompt flags, a front-end IP and host, and
 * free-form string values in one private SharedPreferences file that it gets from the App
 * singleton. Each setter opens an Editor, puts one or more values and calls apply(). Each getter
 * returns the caller's default, or a fixed "" or false, when the key is absent. The generic
 * putValueByKey and getValueByKey accept any key, and isReservedKey lets callers check a key
 * against the ones this class uses itself, so outside input can be kept off them. An instance must
 * be constructed before any method is used, because the constructor assigns the shared static
 * handle.
 */
package com.neusoft.hkgl.cache;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.neusoft.hkgl.App;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class HKGLPreference {

    /**
     * Name of the preferences file. Changing it makes values saved under the old name unreachable.
     */
    private final static String HELPER_NAME = "com_neusoft_hkgl";

    private final static String KEY_ACCOUNT = "key_account";        //账号
    private final static String KEY_PASSWORD = "key_password";      //密码

    private final static String KEY_NAME = "key_name";              //名字

    private final static String KEY_PIC = "key_pic";                //头像

    private final static String KEY_TOKEN = "key_token";            //token

    private final static String KEY_REQUEST_SDCARD = "key_request_sdcard";      //提醒SD卡的权限
    private final static String KEY_REQUEST_CAMERA = "key_request_camera";      //提醒拍照的权限
    private final static String KEY_REQUEST_CALL = "key_request_call";          //提醒拨打电话的权限
    private final static String KEY_REQUEST_AUDIO = "key_request_audio";        //提醒打开麦克风的权限
    private final static String KEY_REQUEST_LOCATION = "key_request_location";  //提醒获取定位信息权限
    private final static String KEY_REQUEST_STORAGEWRITE = "key_request_storagewrite";    //提醒文件储存权限
    private final static String KEY_IS_REQUEST_PERMISSION = "key_is_request_permission";    //是否请求过权限



    private final static String KEY_SELF_ACCOUNT = "key_self_account";          //使用者自己的账号

    private final static String KEY_CHAT_ACCOUNTS = "key_chat_accounts";        //当前正在聊天的账号

    private final static String KEY_IP = "key_ip";                              //前端真实IP

    private final static String KEY_HOST = "key_host";                              //前端host

    private final static String KEY_AUTOLOGIN = "key_autologin";          //自动登录

    private final static String KEY_SECRET_PWD = "key_secret_pwd";              // 密码存入密钥库

    //智能笔录制的颜色的key
    private final static String KEY_STROKE_COLOR = "ebensz_strokecolor_key";
    //智能笔录制的宽度的key
    private final static String KEY_STROKE_WIDTH = "ebensz_strokewidth_key";

    /**
     * Holds every key constant above, and isReservedKey checks against it. A new key constant must
     * also be added here, or callers that screen keys with isReservedKey could overwrite it
     * through putValueByKey. Wrapping it as unmodifiable stops the set from changing at runtime.
     */
    private final static Set<String> RESERVED_KEYS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            KEY_ACCOUNT, KEY_PASSWORD, KEY_NAME, KEY_PIC, KEY_TOKEN,
            KEY_REQUEST_SDCARD, KEY_REQUEST_CAMERA, KEY_REQUEST_CALL, KEY_REQUEST_AUDIO,
            KEY_REQUEST_LOCATION, KEY_REQUEST_STORAGEWRITE, KEY_IS_REQUEST_PERMISSION,
            KEY_SELF_ACCOUNT, KEY_CHAT_ACCOUNTS, KEY_IP, KEY_HOST, KEY_AUTOLOGIN,
            KEY_SECRET_PWD, KEY_STROKE_COLOR, KEY_STROKE_WIDTH)));

    /**
     * Static, so all instances share it, and each constructor call reassigns it. It starts as null
     * until the first instance is built.
     */
    private static SharedPreferences mSharedPreferences;

    public HKGLPreference(){
        // MODE_PRIVATE limits the file to this app.
        mSharedPreferences = App.getInstance().getSharedPreferences(HELPER_NAME,
                Context.MODE_PRIVATE);
    }

    /***
     * 将登录账号和密码永久存储
     * @param account
     * @param password
     * @param name
     * @param pic
     */
    public void putUserAccount(String account, String password, String name, String pic){
        // All four values go into one Editor, so they are applied as a single batch and a reader
        // never sees a new account paired with the old password. Passing null for a value removes
        // that key.
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_ACCOUNT, account);
        editor.putString(KEY_PASSWORD, password);
        editor.putString(KEY_NAME, name);
        editor.putString(KEY_PIC, pic);

        // apply() updates the in-memory values at once and writes to disk in the background,
        // without blocking the caller.
        editor.apply();
    }

    /**
     * 获取用户登录的账号
     * @param defaultAccount
     */
    public String getAccount(String defaultAccount) {
        return mSharedPreferences.getString(KEY_ACCOUNT, defaultAccount);
    }

    /**
     * 获取用户登录的密码
     * @param defaultPassword
     */
    public String getPassword(String defaultPassword) {
        return mSharedPreferences.getString(KEY_PASSWORD, defaultPassword);
    }

    /**
     * 获取用户的名字
     * @param defaultName
     */
    public String getName(String defaultName) {
        return mSharedPreferences.getString(KEY_NAME, defaultName);
    }

    /**
     * 获取用户的头像
     * @param defaultPic
     */
    public String getPic(String defaultPic) {
        return mSharedPreferences.getString(KEY_PIC, defaultPic);
    }

    /**
     *  保存token
     */
    public void putToken(String token) {
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_TOKEN, token);
        editor.apply();
    }

    /**
     * 返回token
     */
    public String getToken() {
        // Returns an empty string when no token has been saved, and isAccountLogin treats that as
        // logged out.
        return mSharedPreferences.getString(KEY_TOKEN, "");
    }

    /**
     * 账号是否登录中
     */
    public boolean isAccountLogin() {
        // Login state depends only on the token being present: a null or empty token, or one never
        // saved, gives false.
        return !TextUtils.isEmpty(getToken());
    }


    /**
     * 提醒用户 SD卡权限
     * @param isRequest
     */
    public void putRequestedSdcard(boolean isRequest) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_REQUEST_SDCARD, isRequest);
        editor.apply();
    }

    /**
     * 判断是否提醒了 SD卡 权限
     */
    public boolean getRequestedSdcard(){
        // Defaults to false, so showAdmit in WebCallBack keeps naming this permission until true
        // is stored.
        return mSharedPreferences.getBoolean(KEY_REQUEST_SDCARD,false);
    }

    /**
     * 提醒用户 照相机权限
     * @param isRequest
     */
    public void putRequestedCamera(boolean isRequest) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_REQUEST_CAMERA, isRequest);
        editor.apply();
    }

    /**
     * 判断是否提醒了 照相机 权限
     */
    public boolean getRequestedCamera(){
        return mSharedPreferences.getBoolean(KEY_REQUEST_CAMERA,false);
    }

    /**
     * 提醒用户 拨打电话权限
     * @param isRequest
     */
    public void putRequestedCall(boolean isRequest) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_REQUEST_CALL, isRequest);
        editor.apply();
    }

    /**
     * 判断是否提醒了 拨打电话 权限
     */
    public boolean getRequestedCall(){
        return mSharedPreferences.getBoolean(KEY_REQUEST_CALL,false);
    }

    /**
     * 提醒用户打开麦克风权限
     * @param isRequest
     */
    public void putRequestedAudio(boolean isRequest) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_REQUEST_AUDIO, isRequest);
        editor.apply();
    }

    /**
     * 判断是否提醒了 打开麦克风 权限
     */
    public boolean getRequestedAudio(){
        return mSharedPreferences.getBoolean(KEY_REQUEST_AUDIO,false);
    }

    /**
     * 提醒用户获取地址信息权限
     * @param isRequest
     */
    public void putRequestedLocation(boolean isRequest) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_REQUEST_LOCATION, isRequest);
        editor.apply();
    }

    /**
     * 判断是否提醒了 获取地址信息 权限
     */
    public boolean getRequestedLocation(){
        return mSharedPreferences.getBoolean(KEY_REQUEST_LOCATION,false);
    }

    /**
     * 提醒用户获取文件储存权限
     * @param isRequest
     */
    public void putRequestedStorageWrite(boolean isRequest) {
        Editor editor = mSharedPreferences.edit();
        editor.putBoolean(KEY_REQUEST_STORAGEWRITE, isRequest);
        editor.apply();
    }

    /**
     * 判断是否提醒了 文件储存 权限
     */
    public boolean getRequestedStorageWrite(){
        return mSharedPreferences.getBoolean(KEY_REQUEST_STORAGEWRITE,false);
    }


    public void putIp(String ip){
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_IP, ip);
        editor.apply();
    }

    public String getIp(String ip){
        // The argument is the fallback returned when nothing is stored; it is not written.
        return mSharedPreferences.getString(KEY_IP, ip);
    }

    public void putHost(String host){
        Editor editor = mSharedPreferences.edit();
        editor.putString(KEY_HOST, host);
        editor.apply();
    }

    public String getHost(String host){
        return mSharedPreferences.getString(KEY_HOST, host);
    }

    /**
     *  通过key存value
     * @param key
     * @param value
     */
    public void putValueByKey(String key,String value){
        // Writes under any key, reserved ones included. Callers passing outside input should check
        // isReservedKey first, as WebCallBack.saveValueByKey does.
        Editor editor = mSharedPreferences.edit();
        editor.putString(key, value);
        editor.apply();
    }

    /**
     * 通过key取value
     * @param key
     */
    public String getValueByKey(String key){
        // Returns "" for a missing key. A key that holds a non-string value, such as one of the
        // boolean flags, makes getString throw ClassCastException.
        return mSharedPreferences.getString(key,"");
    }

    /**
     * 是否为本类自身使用的key
     * @param key
     */
    public boolean isReservedKey(String key){
        // Example: "key_token" gives true, "pushToken" gives false, and null gives false.
        return key != null && RESERVED_KEYS.contains(key);
    }

    /**
     * 保存是否请求过权限
     * @param isRequest
     */
    public void putRequestPermission(boolean isRequest) {
        Editor editor = mSharedPreferences.edit();
        // One flag shared by all permission requests, unlike the per-permission flags above.
        // WebCallBack uses it to tell "never asked" apart from "asked and blocked by
        // don't-ask-again".
        editor.putBoolean(KEY_IS_REQUEST_PERMISSION,isRequest);
        editor.apply();
    }

    public boolean getRequestPermission(){
        return mSharedPreferences.getBoolean(KEY_IS_REQUEST_PERMISSION,false);
    }

}
