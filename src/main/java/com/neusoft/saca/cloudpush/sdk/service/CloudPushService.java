/*
 * Runs a bound Android service that keeps one push connection, registers apps with a push server
 * over HTTP, and turns server events into per-app broadcasts and optional notifications.
 * CloudPushServiceImpl is both the AIDL binder handed to clients and the listener for its HTTP and
 * WebSocket connections. Its callbacks post Messages tagged with a what code to a handler, which
 * decrypts, deduplicates through the database, stores and broadcasts. The usual order is register,
 * then a LOGIN success that connects to the access node, then a CONNECTION success that starts the
 * heartbeat. Heartbeat and reconnect runnables are built in start/stop pairs in onCreate and
 * launched on fresh threads as the connection state changes, while per-app key pairs filled by
 * PASSWORD successes are read when encrypted messages arrive.
 */
package com.neusoft.saca.cloudpush.sdk.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.RemoteException;

import com.google.gson.Gson;
import com.neusoft.saca.cloudpush.sdk.Exception.BaseException;
import com.neusoft.saca.cloudpush.sdk.code.ConnectionType;
import com.neusoft.saca.cloudpush.sdk.database.AppInfoTable;
import com.neusoft.saca.cloudpush.sdk.database.CloudPushDatabaseManager;
import com.neusoft.saca.cloudpush.sdk.database.MessageEncTable;
import com.neusoft.saca.cloudpush.sdk.database.MessageTable;
import com.neusoft.saca.cloudpush.sdk.heartbeat.HeartbeatService;
import com.neusoft.saca.cloudpush.sdk.http.ConnectionListener;
import com.neusoft.saca.cloudpush.sdk.http.HTTPPersistentConnection;
import com.neusoft.saca.cloudpush.sdk.http.PushConnection;
import com.neusoft.saca.cloudpush.sdk.http.WebSocketConnection;
import com.neusoft.saca.cloudpush.sdk.log.CPLog;
import com.neusoft.saca.cloudpush.sdk.message.AckMessage;
import com.neusoft.saca.cloudpush.sdk.message.CloudPushMessage;
import com.neusoft.saca.cloudpush.sdk.message.ContentObj;
import com.neusoft.saca.cloudpush.sdk.message.MessageType;
import com.neusoft.saca.cloudpush.sdk.message.OfflineMessageResp;
import com.neusoft.saca.cloudpush.sdk.reconnect.ReconnectService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.ICloudPushService;
import com.neusoft.saca.cloudpush.sdk.service.aidl.RegInfo;
import com.neusoft.saca.cloudpush.sdk.task.FileDownloadTask;
import com.neusoft.saca.cloudpush.sdk.task.LoadVideoImageTask;
import com.neusoft.saca.cloudpush.sdk.task.OfflineMsgUpdateTask;
import com.neusoft.saca.cloudpush.sdk.util.CommonUtil;
import com.neusoft.saca.cloudpush.sdk.util.EncryptUtil;
import com.neusoft.saca.cloudpush.sdk.util.JsonUtil;
import com.neusoft.saca.cloudpush.sdk.util.PathUtil;
import com.neusoft.saca.cloudpush.sdk.util.StringUtil;

import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;

/**
 * onBind returns the single cloudPushImpl, so every bound client drives the same connection, flags
 * and key maps.
 */
public class CloudPushService extends Service {
    
    private static final String TAG  = "CloudPushService";
    
    /**
     * Set to the service itself in onCreate, and used for CommonUtil lookups, notification
     * building and package lookups.
     */
    private Context             mContext;
    
    /**
     * Built in onCreate with flag true and started on a new Thread from disconnect, heartbeat
     * failures, errors, auto-reconnect closes and unregister; startHeartbeat is the same class
     * built with false, started after a connection success and on each inbound message.
     */
    private HeartbeatService    stopHeartbeat;

    /**
     * Built with flag true and run from disconnect, unregister and the end of every non-PASSWORD
     * success callback; startReconnect, built with false, runs on errors, failed heartbeats and
     * auto-reconnect closes.
     */
    private ReconnectService    stopReconnect;

    /**
     * Set to true in onCreate and passed unchanged to each socket's start call.
     */
    private boolean             isSocket;

    /**
     * Handler what codes: each selects a default title and the branch handleMessage takes. The
     * offline code 6 is declared further down.
     */
    private final int                         WHAT_NOTIFICATION_MESSAGE           = 1;
    private final int                         WHAT_NOTIFICATION_FAILURE           = 2;
    private final int                         WHAT_NOTIFICATION_SUCCESS           = 3;
    private final int                         WHAT_NOTIFICATION_UNREGISTER        = 4;
    private final int                         WHAT_NOTIFICATION_REGISTER          = 5;
    /**
     * Extra key for the register and unregister broadcasts; the message-received broadcast writes
     * the same literal directly.
     */
    protected static final String             EXTRA_MESSAGE                       = "EXTRA_MESSAGE";
    
    private CloudPushServiceImpl              cloudPushImpl;
    
    private PackageManager     mPackageManager                     = null;
    private ReconnectService   startReconnect;
    
    private HeartbeatService   startHeartbeat;
    
    /**
     * Static and post-incremented for every handled message that reaches the notification step, so
     * each notification gets its own id and does not replace an earlier one.
     */
    private static int         notifyId                            = 0;
    
    /**
     * Built lazily on the first offline-ids message from the stored server URL and reused for
     * later ones.
     */
    HTTPPersistentConnection   offlineOkSender                     = null;
    private final int          WHAT_NOTIFICATION_OFFLINE_MSG       = 6;
    
    /**
     * Assigned in onCreate, which is also where the impl that posts handler messages is created.
     */
    private CloudPushDatabaseManager mDbmanager                      = null;

    /**
     * Holds two password slots per app key: index 0 is tried first and index 1 is the fallback.
     * They are filled by splitting a PASSWORD success's pwd on ':' and are held only in memory, so
     * keys must be obtained again after the service is recreated.
     */
    private Map<String, String[]>    mapPwd                          = new HashMap<String, String[]>();
    /**
     * Salts paired with mapPwd by app key and slot index; getSalt(appKey, n) is only read together
     * with getPasswd(appKey, n).
     */
    private Map<String, String[]>    mapSalt                         = new HashMap<String, String[]>();

    public CloudPushService() {
    }

    /**
     * Created without a Looper argument, so it binds to the thread that constructs the service,
     * which is the main thread for an Android service; every binder and connection callback
     * funnels through it, so message handling runs one at a time.
     */
    private Handler handler = new Handler() {
                                // Turns a what code plus msg.obj into database writes, broadcasts
                                // and a notification call. Pushed messages are decrypted if
                                // flagged, deduplicated by app key and message id, stored, then
                                // broadcast to the app's stored package unless a download task
                                // takes over. Register and unregister acks become REGISTRATION and
                                // UNREGISTRATION broadcasts, SUCCESS becomes
                                // ACTION_CONNECTION_OPEN, and offline-ids responses start an
                                // update task. Early returns skip both the notification and the
                                // offline step.
                                @Override
                                public void handleMessage(Message msg) {
                                    String title = "Default";
                                    boolean isMessage = false;
                                    boolean isConnectOpen = false;
                                    boolean isRegister = false;
                                    boolean isOffline = false;
                                    boolean isUnRegister = false;
                                    // REGISTER and UNREGISTER also set isMessage so their JSON is
                                    // parsed, but the isRegister and isUnRegister checks below
                                    // route them to the ack branch rather than the message store.
                                    switch (msg.what) {
                                        case WHAT_NOTIFICATION_MESSAGE:
                                            title = mMessageTitle;
                                            isMessage = true;
                                            break;
                                        case WHAT_NOTIFICATION_FAILURE:
                                            title = "Error";
                                            break;
                                        case WHAT_NOTIFICATION_SUCCESS:
                                            title = "Success";
                                            isConnectOpen = true;
                                            break;
                                        case WHAT_NOTIFICATION_UNREGISTER:
                                            title = "UnRegister OK";
                                            isUnRegister = true;
                                            isMessage = true;
                                            break;
                                        case WHAT_NOTIFICATION_REGISTER:
                                            title = "Default";
                                            isRegister = true;
                                            isMessage = true;
                                            break;
                                        case WHAT_NOTIFICATION_OFFLINE_MSG:
                                            title = "Offline";
                                            isOffline = true;
                                            break;
                                    }

                                    String appKey = null;
                                    boolean isNotify = false;
                                    // Default notification text; only a NOTIFICATION-type message
                                    // replaces it, with its possibly decrypted content.
                                    String receverMsg = String.valueOf(msg.obj);
                                    CPLog.d(TAG, "receverMsg=" + receverMsg);
                                    if (isMessage) {
                                        String messageJson = String.valueOf(msg.obj);
                                        CloudPushMessage cpmsg = JsonUtil.fromJson(messageJson, CloudPushMessage.class);

                                        // A parsed message with neither title nor content is not
                                        // stored or broadcast, and with no register flag it also
                                        // misses the ack branch, leaving only the notification
                                        // call.
                                        boolean isEmptyMessage = (cpmsg != null && StringUtil.isEmpty(cpmsg.getContent()) && StringUtil.isEmpty(cpmsg.getTitle()));
                                        Intent intent = new Intent();
                                        // Only a what of MESSAGE can reach this branch, since the
                                        // register and unregister flags are excluded.
                                        if (cpmsg != null && !isEmptyMessage && !isRegister && !isUnRegister) {
                                            appKey = cpmsg.getAppKey();
                                            long mId = Long.valueOf(cpmsg.getMessageId());
                                            int time = 0;

                                            // Encrypt value 1 marks title, content, extras and
                                            // androidExtras as ciphertext under the app's stored
                                            // key pair.
                                            if (1 == cpmsg.getEncrypt()) {
                                                String encryptedTitle = cpmsg.getTitle();
                                                String content = cpmsg.getContent();
                                                String extras = cpmsg.getExtras();
                                                String androidExtras = cpmsg.getAndroidExtras();
                                                boolean isDecrypt = true;

                                                String password = getPasswd(appKey, 0);
                                                String salt = getSalt(appKey, 0);

                                                // With no key pair for this app yet, the message
                                                // stays encrypted and counts as a failed attempt
                                                // below.
                                                if (null != password) {
                                                    // fall back to the second key when the first one cannot decrypt
                                                    if (null == EncryptUtil.decryptData(content, password, salt)) {
                                                         password = getPasswd(appKey, 1);
                                                         salt = getSalt(appKey, 1);
                                                    }
                                                    
                                                    // Slot 1 stays null until a pwd containing ':' has
                                                    // been received, so a slot-0 failure then counts as
                                                    // a decrypt failure.
                                                    if (null != password) {
                                                        String realContent = EncryptUtil.decryptData(content, password, salt);
                                                        String realTitle = EncryptUtil.decryptData(encryptedTitle, password, salt);

                                                        String realExtras = EncryptUtil.decryptData(extras, password, salt);
                                                        String realAndroidExtras = EncryptUtil.decryptData(androidExtras, password, salt);

                                                        // Success is judged on the content alone; title and
                                                        // extras take whatever decryptData returned for
                                                        // them.
                                                        if (null != realContent) {
                                                            cpmsg.setTitle(realTitle);
                                                            cpmsg.setContent(realContent);
                                                            cpmsg.setExtras(realExtras);
                                                            cpmsg.setAndroidExtras(realAndroidExtras);

                                                            // Re-serialising makes the stored row and the
                                                            // broadcast carry plaintext.
                                                            messageJson = JsonUtil.toJson(cpmsg);
                                                        } else {
                                                            // messageJson is not rebuilt here, so the stored row
                                                            // keeps the ciphertext JSON that a later key refresh
                                                            // can replay; the placeholder title is used only if
                                                            // handling falls through to the notification.
                                                            isDecrypt = false;
                                                            cpmsg.setTitle("!!Decrypt Data Error!!");
                                                        }
                                                    } else {
                                                        isDecrypt = false;
                                                    }
                                                } else {
                                                    isDecrypt = false;
                                                }
                                                
                                                // Runs on success too, so a replayed message that
                                                // now decrypts has its pending row removed; on
                                                // failure, the old row's count plus one carries into
                                                // the new row.
                                                MessageEncTable messageEnc = mDbmanager.findMessageEnc(appKey, mId);
                                                if (null != messageEnc) {
                                                    time = messageEnc.getTime() + 1;
                                                    long encId = messageEnc.getId();
                                                    mDbmanager.delete(messageEnc, (int) encId);
                                                }
                                                
                                                // Failures are counted as follows: the first stores
                                                // time 0, and each replay that fails again stores
                                                // one more. For time 0 to 3 the app is asked for
                                                // keys and handling stops. At time 4, the fifth
                                                // failure, the row is still written but handling
                                                // falls through, so the message is stored and
                                                // broadcast still encrypted.
                                                if (!isDecrypt) {
                                                    MessageEncTable message = new MessageEncTable();
                                                    message.setMsgId(mId);
                                                    message.setAppKey(appKey);
                                                    message.setContent(messageJson);
                                                    message.setReceiveTime(Calendar.getInstance().getTimeInMillis());
                                                    message.setTime(time);
                                                    
                                                    mDbmanager.insert(message);
                                                           
                                                    if (time <= 3) {
                                                        // The key request carries no app key, extras or
                                                        // target package.
                                                        intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_PASSWORD");
                                                        getApplicationContext().sendBroadcast(intent);
                                                        
                                                        return;
                                                    }
                                                }
                                            }
                                            
                                            // Deduplicates by app key and message id: an already
                                            // stored message returns here with no broadcast and no
                                            // notification, so replaying a delivered message is
                                            // silent.
                                            MessageTable findMessage = mDbmanager.findMessage(appKey, mId);
                                            if (null != findMessage) {
                                                return;
                                            }

                                            MessageTable message = new MessageTable();
                                            message.setMsgId(mId);
                                            message.setAppKey(appKey);
                                            message.setContent(messageJson);
                                            message.setReceiveTime(Calendar.getInstance().getTimeInMillis());
                                            mDbmanager.insert(message);

                                            // Default action for TXT, COMMAND, USERDEF and the
                                            // file types; NOTIFICATION switches it below. The id
                                            // extra is the message id, not the notifyId used for
                                            // the system notification.
                                            intent.setAction("com.neusoft.saca.cloudpush.sdk.MESSAGE_RECEIVED");
                                            intent.putExtra("APPKEY", appKey);
                                            intent.putExtra("EXTRA_MESSAGE", messageJson);
                                            intent.putExtra("EXTRA_NOTIFICATION_ID", mId);
                                            
                                            // The message's own title wins; an empty one falls
                                            // back to the what-code title, which for MESSAGE is
                                            // mMessageTitle.
                                            String defaultTitle = title;
                                            title = cpmsg.getTitle();
                                            if (StringUtil.isEmpty(title))
                                                title = defaultTitle;
                                            
                                            MessageType messageType = MessageType.valueOf(cpmsg.getType());
                                            // set when the broadcast is left to a download task or must not be sent
                                            boolean isFileMessage = false;
                                            switch (messageType) {
                                                case TXT:
                                                case COMMAND:
                                                case USERDEF:
                                                    title = cpmsg.getTitle();
                                                    break;
                                                case NOTIFICATION:
                                                    // isNotify makes notification() show this message
                                                    // even outside debug mode, with its content as the
                                                    // text.
                                                    isNotify = true;
                                                    receverMsg = cpmsg.getContent();
                                                    intent.setAction("com.neusoft.saca.cloudpush.sdk.NOTIFICATION_RECEIVED");
                                                    break;
                                                case IMAGE:
                                                case VIDEO:
                                                case WEBLINK:
                                                    // The content of a file message is itself JSON
                                                    // listing data entries.
                                                    ContentObj contObj = JsonUtil.fromJson(cpmsg.getContent(), ContentObj.class);
                                                    // only a data entry starts a download task; other content is broadcast at once
                                                    isFileMessage = contObj != null && contObj.getDataList() != null && contObj.getDataList().size() > 0;

                                                    if (contObj != null) {
                                                        List<ContentObj.DataObj> dataList = contObj.getDataList();
                                                        if (dataList != null && dataList.size() > 0) {
                                                            // Starts one task per data entry, each given the
                                                            // same intent: VIDEO fetches a 160 by 160 thumbnail
                                                            // from mainUrl, while IMAGE and WEBLINK download
                                                            // thumbnailUrl. An entry missing its URL clears
                                                            // isFileMessage, so with two entries where only the
                                                            // first has a URL, one task starts and the service
                                                            // also broadcasts.
                                                            for (ContentObj.DataObj dataObj : dataList) {
                                                                if (MessageType.VIDEO.equals(messageType)) {
                                                                    String mainUrl = dataObj.getMainUrl();
                                                                    if (mainUrl != null) {
                                                                        String filePath = PathUtil.getLocalPathFileVideoThn(appKey, mId);
                                                                        LoadVideoImageTask task = new LoadVideoImageTask(
                                                                            getApplicationContext(),
                                                                            intent,
                                                                            mainUrl,
                                                                            filePath,
                                                                            160,
                                                                            160);
                                                                        task.execute();
                                                                    } else {
                                                                        isFileMessage = false;
                                                                    }
                                                                } else {
                                                                    String thumbnail = dataObj.getThumbnailUrl();
                                                                    if (thumbnail != null) {
                                                                        String filePath = PathUtil.getLocalPathFile(messageType, appKey, mId, thumbnail);
                                                                        FileDownloadTask task = new FileDownloadTask(getApplicationContext(), intent, thumbnail, filePath);
                                                                        task.execute();
                                                                    } else {
                                                                        isFileMessage = false;
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    break;
                                            }

                                            // Sends the broadcast only to the package stored for
                                            // this app key at registration; a key with no stored
                                            // package gets nothing, though the message is already
                                            // stored.
                                            if (!isFileMessage) {
                                                String pkgName = getPkgNameByAppKeyCompleteMatching(mContext, appKey);
                                                if (pkgName != null) {
                                                    intent.setPackage(pkgName);
                                                    getApplicationContext().sendBroadcast(intent);
                                                }
                                            }
                                        } else if (isUnRegister || isRegister) {
                                            // The ack JSON posted by onSuccessful carries the app
                                            // key that picks the target package.
                                            AckMessage ackMsg = JsonUtil.fromJson(messageJson, AckMessage.class);
                                            appKey = ackMsg.getAppKey();

                                            intent.putExtra(EXTRA_MESSAGE, messageJson);
                                            if (isUnRegister) {
                                                intent.setAction("com.neusoft.saca.cloudpush.sdk.UNREGISTRATION");
                                            } else if (isRegister) {
                                                intent.setAction("com.neusoft.saca.cloudpush.sdk.REGISTRATION");
                                                // The token read here was saved by onSuccessful just
                                                // before it posted REGISTER.
                                                intent.putExtra("DEVICE_TOKEN", CommonUtil.getDeviceToken(mContext));
                                            }
                                            intent.putExtra("APPKEY", appKey);

                                            intent.setPackage(getPkgNameByAppKeyCompleteMatching(mContext, appKey));
                                            getApplicationContext().sendBroadcast(intent);
                                        }
                                    } else {
                                        // Reached for SUCCESS, FAILURE and OFFLINE; only SUCCESS
                                        // broadcasts, addressed by the app key CommonUtil holds
                                        // rather than anything in the message.
                                        if (isConnectOpen) {
                                            CPLog.d(TAG, "onPushConnection connected the server : ");
                                            Intent intent = new Intent();
                                            intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_CONNECTION_OPEN");
                                            appKey = CommonUtil.getAppKey(mContext);
                                            intent.putExtra("APPKEY", appKey);
                                            intent.setPackage(getPkgNameByAppKeyCompleteMatching(mContext, appKey));
                                            getApplicationContext().sendBroadcast(intent);
                                        }
                                    }

                                    // Called on every path that did not return early;
                                    // notification() drops the call unless debug mode is on or
                                    // isNotify was set.
                                    notification(appKey, isNotify, notifyId++, title, receverMsg);
                                    // msg.obj must be the OfflineMessageResp posted by
                                    // onOfflineMsg for the cast below to succeed.
                                    if (isOffline) {
                                        if (offlineOkSender == null) {
                                            String http = CloudPushDatabaseManager.getInstance(mContext).getServerUrl();
                                            String offlineURL = CommonUtil.getOfflineURL(mContext, http);
                                            CommonUtil.getDeviceToken(mContext);
                                            offlineOkSender = new HTTPPersistentConnection(offlineURL, "", "");
                                        }
                                        // shutdown right after submit still lets the submitted
                                        // task run, after which the pool's threads end.
                                        ExecutorService executorService = Executors.newCachedThreadPool();
                                        OfflineMsgUpdateTask task = new OfflineMsgUpdateTask(offlineOkSender, (OfflineMessageResp) msg.obj);
                                        executorService.submit(new FutureTask<>(task));
                                        executorService.shutdown();
                                    }
                                }
                            };
    /**
     * Default title for MESSAGE notifications; onCreate overwrites it.
     */
    private String mMessageTitle = "New Message";
    
    
    /**
     * AIDL implementation returned from onBind and listener for every connection it creates.
     * register, password and unregister each open a fresh HTTP connection whose results arrive in
     * onSuccessful or onError.
     */
    private class CloudPushServiceImpl extends ICloudPushService.Stub implements ConnectionListener {

        /**
         * WebSocket to the access node; it is null until connect and cleared on close or by a
         * disconnect that stops it.
         */
        private PushConnection            connection;
        private HTTPPersistentConnection  register;
        private HTTPPersistentConnection  sender;
        /**
         * isConnected is set only by a CONNECTION or RECONNECTION success. isConnecting spans from
         * connect until that success or an error, and refuses overlapping connect calls.
         */
        private boolean isConnected  = false;
        private boolean isUnRegister = false;
        private boolean isConnecting = false;

        @Override
        public void basicTypes(int anInt, long aLong, boolean aBoolean, float aFloat, double aDouble, String aString) throws RemoteException {
        }

        /**
         * Stops heartbeat and reconnect, drops the HTTP connections, and stops the socket only
         * when it reports connected. A socket that is not connected stays assigned, and connect
         * then decides by isStoped. Any exception still clears the socket, and isConnecting is
         * left unchanged.
         */
        @SuppressWarnings("deprecation")
        @Override
        public synchronized void disconnect() throws RemoteException {
            new Thread(stopHeartbeat).start();
            new Thread(stopReconnect).start();
            try {
                if (register != null) {
                    register = null;
                }
                if (sender != null) {
                    sender = null;
                }
                if (connection != null && connection.isConnected()) {
                    connection.stop();
                    connection = null;
                }
                CPLog.v(TAG, "stop listen success!");
            } catch (Exception e) {
                connection = null;
                CPLog.e(TAG, "stop listen error: ", e);
            }
            isConnected = false;
        }

        @Override
        public boolean isConnected() throws RemoteException {
            return isConnected;
        }

        /**
         * Runs one heartbeat check. With no live socket it stops the heartbeat and starts
         * reconnect; otherwise it asks the socket, and a failed check tears down through
         * disconnect before the same stop-and-reconnect pair.
         */
        @Override
        public void heartbeat() throws RemoteException {
            CPLog.d(TAG, "heartbeat begin");
            if (connection == null || connection.isStoped()) {
                new Thread(stopHeartbeat).start();
                new Thread(startReconnect).start();
                CPLog.d(TAG, "connection is null or stoped. restart connect...");
                return;
            }
            CPLog.d(TAG, "check heartbeat from server.");
            boolean result = connection.heartbeat();
            if (!result) {
                CPLog.d(TAG, "server is timeout...");
                disconnect();
                new Thread(stopHeartbeat).start();
                new Thread(startReconnect).start();
                return;
            }
        }

        /**
         * Heartbeat markers become the "{ok:1}" placeholder, so all inbound traffic takes the same
         * MESSAGE path; every message also restarts the heartbeat runnable.
         */
        @Override
        public void onMessage(String message) {
            Message msg = handler.obtainMessage();
            if ("EXTRA_HEART_BEAT".equals(message)) {
                msg.obj = "{ok:1}\r\n";
            } else {
                msg.obj = message;
            }

            msg.what = WHAT_NOTIFICATION_MESSAGE;
            handler.sendMessage(msg);
            new Thread(startHeartbeat).start();
        }

        /**
         * Posts the error text as FAILURE, which notifies only in debug mode, and clears both
         * flags so the reconnect launched here is not refused by connect's in-progress check.
         */
        @Override
        public void onError(BaseException be) {

            Message msg = handler.obtainMessage();
            msg.obj = be.getMessage();
            msg.what = WHAT_NOTIFICATION_FAILURE;
            handler.sendMessage(msg);
            isConnecting = false;
            isConnected = false;
            new Thread(stopHeartbeat).start();
            new Thread(startReconnect).start();
        }

        @Override
        public void onError(BaseException be, String message) {
            CPLog.d(TAG, message);
            onError(be);
        }

        /**
         * Replaces any previous registration connection, adds the manufacturer and sends login; a
         * LOGIN success later connects to the access node. The app-key-to-package row is inserted
         * only when missing, so an existing row keeps its package, and that row decides where all
         * broadcasts for the key go. Returns 0.
         */
        @Override
        public synchronized int register(String httpurl, RegInfo regInfo) throws RemoteException {

            if (register != null) {
                register = null;
            }
            register = new HTTPPersistentConnection(httpurl, "", "");
            register.setOnConnectionListener(this);

            regInfo.setDefaultManuFacturer(CommonUtil.getDefaultManuFacturer(mContext));
            register.login(regInfo);

            AppInfoTable appInfo = mDbmanager.findAppInfo(regInfo.getAppKey());
            if (appInfo == null || appInfo.getAppKey() == null) {
                appInfo = new AppInfoTable();
                appInfo.setAppKey(regInfo.getAppKey());
                appInfo.setPackageName(regInfo.getAppPackageName());
                mDbmanager.insert(appInfo);
            }
            return 0;
        }

        /**
         * Requests this app's key pair over a fresh connection; a PASSWORD success fills mapPwd
         * and mapSalt and replays pending encrypted messages.
         */
        @Override
        public synchronized int password(String httpurl, RegInfo regInfo) throws RemoteException {

            if (register != null) {
                register = null;
            }
            register = new HTTPPersistentConnection(httpurl, "", "");
            register.setOnConnectionListener(this);

            register.password(regInfo);

            return 0;
        }


        /**
         * Uses the same replace-and-send pattern; an UNREGISTER success clears the device token
         * and stops heartbeat and reconnect.
         */
        @SuppressWarnings("deprecation")
        @Override
        public int unregister(String httpurl, RegInfo regInfo) throws RemoteException {
            if (register != null) {
                register = null;
            }
            register = new HTTPPersistentConnection(httpurl, "", "");
            register.setOnConnectionListener(this);

            register.unregister(regInfo);
            return 0;
        }

        /**
         * Returns 0 on every path; the outcome arrives later as a CONNECTION success or onError.
         * It returns early for a socket that is not stopped, an empty url or token, or a connect
         * already in flight. Otherwise old state is torn down and isConnecting is set before the
         * new WebSocketConnection starts.
         */
        @Override
        public synchronized int connect(String url, String deviceToken, String verfiCode, boolean isReconnect) throws RemoteException {
            if (connection != null && !connection.isStoped()) {
                CPLog.i(TAG, "connection is null or IS NOT STOP.");

                return 0;
            }
            if (StringUtil.isEmpty(url) || StringUtil.isEmpty(deviceToken)) {
                CPLog.i(TAG, "connect url/deviceToken is oempty");
                return 0;
            }

            if (isConnecting && !isConnected) {
                CPLog.i(TAG, "connecting...");
                return 0;
            }

            CPLog.d(TAG, "before connecting, disconnect old connection.");

            disconnect();

            isConnecting = true;
            connection = new WebSocketConnection(url, deviceToken, verfiCode);

            connection.setOnConnectionListener(this);
            connection.start(isSocket);
            return 0;
        }

        /**
         * With auto-connect off, the app of the stored app key is told the connection closed; with
         * it on, the heartbeat stops and reconnect starts instead.
         */
        @Override
        public void onConnectionClosed() {
            connection = null;
            boolean autoConnect = CommonUtil.autoConnect(mContext);
            if (!autoConnect) {
                CPLog.d(TAG, "onConnectionClosed connected the server : ");
                Intent intent = new Intent();
                intent.setAction("com.neusoft.saca.cloudpush.sdk.ACTION_CONNECTION_CLOSED");
                String appKey = CommonUtil.getAppKey(mContext);
                intent.putExtra("APPKEY", appKey);
                intent.setPackage(getPkgNameByAppKeyCompleteMatching(mContext, appKey));
                getApplicationContext().sendBroadcast(intent);
            } else {
                new Thread(stopHeartbeat).start();
                new Thread(startReconnect).start();
            }
        }

        /**
         * Maps each success type to a handler message; the default is SUCCESS with empty text,
         * which the handler turns into ACTION_CONNECTION_OPEN. A first LOGIN saves the token and
         * URL, connects and posts the ack as REGISTER. Every type except PASSWORD ends by posting
         * and starting stopReconnect.
         */
        @Override
        public void onSuccessful(ConnectionType type, String message) {
            String msgObj = "";
            int msgWhat = WHAT_NOTIFICATION_SUCCESS;
            if (ConnectionType.LOGIN.equals(type)) {
                AckMessage ackMsg = new Gson().fromJson(message, AckMessage.class);
                if (ackMsg != null) {
                    try {
                        // A LOGIN while the socket is live only logs, so the app gets a
                        // connection-open broadcast instead of REGISTRATION.
                        if (connection != null && !connection.isStoped()) {
                            CPLog.d(TAG, "already connected the server : " + ackMsg.getAccessNodeURL());
                        } else {
                            CPLog.d(TAG, "connect to access node server:" + ackMsg.getAccessNodeURL());
                            // the registration ack is passed on so the handler can read the app key
                            msgObj = message;

                            CommonUtil.getDeviceToken(mContext);
                            CommonUtil.setDeviceToken(ackMsg.getDeviceToken());

                            msgWhat = WHAT_NOTIFICATION_REGISTER;
                            CommonUtil.setConnectionURL(ackMsg.getAccessNodeURL());
                            // Runs on this callback's thread under the impl's lock like register;
                            // its return value carries no outcome, which comes back as another
                            // onSuccessful or onError call.
                            this.connect(ackMsg.getAccessNodeURL(), ackMsg.getDeviceToken(), ackMsg.getVerificationCode(), false);
                        }
                    } catch (RemoteException e) {
                        CPLog.e(TAG, "error", e);
                    }
                }
            } else if (ConnectionType.PASSWORD.equals(type)) {
                AckMessage ackMsg = new Gson().fromJson(message, AckMessage.class);

                if (null != ackMsg) {
                    String appKey = ackMsg.getAppKey();
                    
                    String pwd = ackMsg.getPwd();
                    
                    // Slots are filled from "first:second" strings: for pwd "k1:k2" the slots
                    // become k1 and k2, while "k1" replaces slot 0 and leaves slot 1 as before,
                    // which is null on first use. A null pwd or salt leaves its slots untouched,
                    // but the replay below still runs.
                    String[] pwds = mapPwd.get(appKey);
                    if (null == pwds) {
                        pwds = new String[2];
                        mapPwd.put(appKey, pwds);
                    }
                    
                    if (null != pwd) {
                        String[] oldPwds = pwd.split(":");
                        pwds[0] = oldPwds[0];
                        if (oldPwds.length > 1) {
                            pwds[1] = oldPwds[1];
                        }
                    }
                    
                    String salt = ackMsg.getSalt();
                    
                    String[] salts = mapSalt.get(appKey);
                    if (null == salts) {
                        salts = new String[2];
                        mapSalt.put(appKey, salts);
                    }
                    
                    if (null != salt) {
                        String[] oldSalts = salt.split(":");
                        salts[0] = oldSalts[0];
                        if (oldSalts.length > 1) {
                            salts[1] = oldSalts[1];
                        }
                    }
                    
                    // Pushes every pending encrypted row, for all apps, back through the handler
                    // as a new MESSAGE. The handler deletes each row by app key and id and
                    // re-inserts it with a higher count only if the fresh keys still fail.
                    List<MessageEncTable> allMessageEnc = mDbmanager.findMessageEnc();
                    if (null != allMessageEnc) {
                        int length = allMessageEnc.size();
                        for (int i = 0;i < length;i++) {
                            Message msg = handler.obtainMessage();
                            msg.obj = allMessageEnc.get(i).getContent();
                            msg.what = WHAT_NOTIFICATION_MESSAGE;
                            handler.sendMessage(msg);
                        }
                    }
                }
                // keys only, no change of the connection: no connection-open event
                return;
            } else if (ConnectionType.CONNECTION.equals(type) || ConnectionType.RECONNECTION.equals(type)) {
                // Clearing isConnecting here means later connect calls are judged on the socket
                // state; the heartbeat starts only from this success.
                msgObj = "connection/reconnection server ok.";
                isConnecting = false;
                isConnected = true;
                CPLog.d(TAG, "connection/reconnection server ok.");
                new Thread(startHeartbeat).start();
            } else if (ConnectionType.UNREGISTER.equals(type)) {
                isConnecting = false;
                // The device token is cleared at once, before the handler posts UNREGISTRATION
                // with the ack JSON.
                CommonUtil.setDeviceToken(null);
                msgWhat = WHAT_NOTIFICATION_UNREGISTER;
                new Thread(stopHeartbeat).start();
                new Thread(stopReconnect).start();
                msgObj = message;
                CPLog.d(TAG, message);
            }

            Message msg = handler.obtainMessage();
            msg.obj = msgObj;
            msg.what = msgWhat;
            handler.sendMessage(msg);
            new Thread(stopReconnect).start();
        }

        /**
         * Only asks the live socket to send an ack and returns 0 whether or not one exists; target
         * and message are not read.
         */
        @Override
        public int sendMessage(String target, com.neusoft.saca.cloudpush.sdk.service.aidl.Message message) throws RemoteException {
            if (connection != null) {
                connection.sendAck();
            }
            return 0;
        }

        @Override
        public String getDeviceToken() throws RemoteException {
            return CommonUtil.getDeviceToken(mContext);
        }

        @Override
        public void setDebug(boolean flag) throws RemoteException {
            CommonUtil.setDebugMode(flag);
        }

        /**
         * Posts only a response listing at least one message id; the device token is added first
         * for the update task the handler starts.
         */
        @Override
        public void onOfflineMsg(String message) {
            OfflineMessageResp resp = JsonUtil.fromJson(message, OfflineMessageResp.class);
            if (resp != null && resp.getMessageIds() != null && resp.getMessageIds().size() != 0) {
                resp.setDeviceToken(CommonUtil.getDeviceToken(mContext));
                Message msg = handler.obtainMessage();
                msg.obj = resp;
                msg.what = WHAT_NOTIFICATION_OFFLINE_MSG;
                handler.sendMessage(msg);
            }
        }
    }

    /**
     * Builds the binder, the four runnables and the database manager before super.onCreate;
     * mMessageTitle gets its escaped default here.
     */
    @Override
    public void onCreate() {
        cloudPushImpl = new CloudPushServiceImpl();
        startHeartbeat = new HeartbeatService(getApplicationContext(), false);
        stopHeartbeat = new HeartbeatService(getApplicationContext(), true);
        startReconnect = new ReconnectService(getApplicationContext(), false);
        stopReconnect = new ReconnectService(getApplicationContext(), true);
        mContext = this;
        this.isSocket = true;
        
        mDbmanager = CloudPushDatabaseManager.getInstance(getApplicationContext());
        mDbmanager.deleteMessage();
        
        mMessageTitle = "CloudPush\u901a\u77e5\u6d88\u606f";

        super.onCreate();
    }
    
    /**
     * Local binder type exposing the service; onBind returns cloudPushImpl, not an instance of
     * this.
     */
    public class CloudPushServiceBinder extends Binder {

        CloudPushService getService() {
            return CloudPushService.this;
        }
    }

    /**
     * Every bind returns the same impl instance, created in onCreate.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return cloudPushImpl;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        return super.onUnbind(intent);
    }
    
    /**
     * Runs disconnect off the main thread, on a new thread that prepares its own Looper, then
     * clears cloudPushImpl.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        CPLog.i(TAG,"onDestroy");
        new Thread(new Runnable() {
            @Override
            public void run() {
                Looper.prepare();
                try {
                    if (cloudPushImpl != null) {
                        cloudPushImpl.disconnect();
                        cloudPushImpl = null;
                    }
                } catch (RemoteException e) {
                    CPLog.e(TAG, "onDestroy", e);
                }
            }
        }).start();
    }

    /**
     * Shows nothing unless debug mode is on or the message was a NOTIFICATION. The icon comes from
     * the app's package, and tapping fires that package's launch intent, or an empty Intent when
     * it has none.
     */
    @SuppressWarnings("deprecation")
    private void notification(String appKey, boolean isNotify, int id, String title, String message) {
        if (!CommonUtil.debugMode() && !isNotify) {
            return;
        }
        
        Notification.Builder builder = new Notification.Builder(mContext);
        builder.setSmallIcon(getAppIcon(mContext, appKey));
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setWhen(System.currentTimeMillis());
        builder.setDefaults(Notification.DEFAULT_LIGHTS | Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
        builder.setAutoCancel(true);
        
        Intent notificationIntent = getStartIntent(mContext, appKey);
        PendingIntent pendingIntent = PendingIntent.getActivity(getApplicationContext(), 0,  notificationIntent, 0);
        builder.setContentIntent(pendingIntent);
        
        Notification notification = builder.build();
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(id, notification);
    }

    /**
     * Resolves the app key to a package, falling back to this service's package, caches the
     * PackageManager, and uses the system info icon when the package lookup throws.
     */
    @SuppressWarnings("deprecation")
    private int getAppIcon(Context context, String appKey) {
        int icon = 0;
        String packageName = getPkgNameByAppKey(context, appKey);
        if (mPackageManager == null) {
            mPackageManager = context.getPackageManager();
        }
        
        PackageInfo packageInfo = null;
        try {
            packageInfo = mPackageManager.getPackageInfo(packageName, PackageManager.GET_UNINSTALLED_PACKAGES);
        } catch (PackageManager.NameNotFoundException e) {
            CPLog.e(TAG, "Could'nt retrieve package:" + packageName);
        }
        
        if (packageInfo != null) {
            icon = packageInfo.applicationInfo.icon;
        } else {
            icon = android.R.drawable.ic_dialog_info;
        }
        return icon;
    }
    
    /**
     * Falls back to this service's own package when the app key has no stored row, so icon and
     * launch-intent lookups always get a package name.
     */
    private String getPkgNameByAppKey(Context context, String appKey) {
        String packageName = getPkgNameByAppKeyCompleteMatching(context, appKey);
        if (packageName == null) {
            packageName = context.getPackageName();
        }

        return packageName;
    }
    
    /**
     * Exact lookup in AppInfoTable; returns null for a null key or a key without a stored package,
     * and callers use that to skip the message broadcast.
     */
    private String getPkgNameByAppKeyCompleteMatching(Context context, String appKey) {
        String packageName = null;
        if (appKey != null) {
            AppInfoTable appInfo = mDbmanager.findAppInfo(appKey);
            if (appInfo != null && appInfo.getPackageName() != null) {
                packageName = appInfo.getPackageName();
            }
        }
        return packageName;
    }
    
    /**
     * Returns the launch intent of the resolved package, or an empty Intent when it has none.
     */
    private Intent getStartIntent(Context context, String appKey) {
        String packageName = getPkgNameByAppKey(context, appKey);
        if (mPackageManager == null) {
            mPackageManager = context.getPackageManager();
        }
        Intent intent = mPackageManager.getLaunchIntentForPackage(packageName);
        if (intent == null) {
            intent = new Intent();
        }
        return intent;
    }
    
    /**
     * num is a slot index, 0 or 1 as called above; returns null when the app has no key pair yet
     * or the slot is unset.
     */
    private String getPasswd(String appKey, int num) {
        String sPWD = null;
        String[] passwds = mapPwd.get(appKey);
        if (null != passwds) {
            sPWD = passwds[num];
        }
        return sPWD;
    }
    
    /**
     * Mirror of getPasswd over mapSalt, with the same slot indexes and null cases.
     */
    private String getSalt(String appKey, int num) {
        String salt = null;
        String[] salts = mapSalt.get(appKey);
        if (null != salts) {
            salt = salts[num];
        }
        return salt;
    }
}
