/*
 * Connects Firebase Cloud Messaging events and several Android notification and settings helpers
 * to one script-side callback. Incoming events (messages, new tokens, deleted messages, sent
 * confirmations) become a UTSJSONObject whose "opt" key names the event, and each one goes to the
 * shared `handle`. Only received messages are buffered in messageArray while no handle exists, and
 * onCallback flushes that buffer. Events of the other three kinds are dropped in that case. The
 * remaining helpers read or clear the current activity's intent, open system settings screens, and
 * manage notification channels. Most of them do nothing, or return a default, when no activity or
 * context is available.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.provider.Settings

import androidx.core.app.NotificationManagerCompat

import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.google.firebase.messaging.RemoteMessage

import io.dcloud.uts.compareTo
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSArray
import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.console

open class UTSPush {
    companion object {
        /**
         * The one registered listener: each onCallback call replaces it, so only the latest
         * callback receives events.
         */
        var handle: ((UTSJSONObject) -> Unit)? = null
        /**
         * Holds messages that arrive while handle is null, in arrival order; onCallback replaces
         * it with an empty array after replaying them.
         */
        var messageArray = UTSArray<RemoteMessage>()

        var firebaseMessagingServiceHandle = UTSFirebaseMessagingServiceHandle()

        fun getBuildSDKVersion(): Int {
            return Build.VERSION.SDK_INT
        }

        fun initializeApp() {
            // Initialization is posted to the "main" dispatcher rather than run inline, so it can
            // complete after this method returns; a missing app context only logs, and Firebase
            // stays uninitialized.
            UTSAndroid.getDispatcher("main").async({ _ ->
                val context = UTSAndroid.getAppContext()
                if(context != null) {
                    FirebaseApp.initializeApp(context)
                } else {
                    console.log("UTSAndroid.getAppContext() is null")
                }
            }, null)

        }

        fun registerForRemoteNotifications() {
        }

        /**
         * Removes one extra from the activity's current intent, so later getUTSIntentData calls no
         * longer report that key.
         */
        fun removeUTSIntentDataExtra(key: String) {
            val activity = UTSAndroid.getUniActivity()
            if (activity != null) {
                activity.getIntent().removeExtra(key)
            }
        }

        /**
         * Clears the intent's data URI, so a later getUTSIntentData result has no "data" entry.
         */
        fun removeUTSIntentDataData() {
            val activity = UTSAndroid.getUniActivity()
            if (activity != null) {
                activity.getIntent().setData(null)
            }
        }

        /**
         * Besides storing the callback, this hands firebaseMessagingServiceHandle to
         * ModuleMyFirebaseMessagingService and replays buffered messages, each wrapped as opt
         * "onMessageReceived".
         */
        fun onCallback(callback: (UTSJSONObject) -> Unit) {
            ModuleMyFirebaseMessagingService.setHandle(firebaseMessagingServiceHandle)
            handle = callback

            // Deliver messages that arrived before a callback was registered
            if (messageArray.length > 0) {
                for (message in messageArray) {
                    val obj = UTSJSONObject()
                    obj.set("opt", "onMessageReceived")
                    obj.set("message",RemoteMessageToJSON(message))
                    handle?.invoke(obj)
                }
                // delivered once: the buffer starts again empty
                messageArray = UTSArray<RemoteMessage>()
            }
        }

        /**
         * The token is not returned here: the callback is stored on a UTSOnCompleteListener
         * attached to the getToken task, so the answer arrives asynchronously.
         */
        fun getToken(callback: (UTSJSONObject) -> Unit) {
            val complete = UTSOnCompleteListener()
            complete.callback = callback
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(complete)
        }

        /**
         * The only event that is queued: with no handle, the message waits in messageArray until
         * the next onCallback.
         */
        fun onMessageReceived(message: RemoteMessage) {

            if (null != handle) {
                val obj = UTSJSONObject()
                obj.set("opt", "onMessageReceived")
                obj.set("message", RemoteMessageToJSON(message))
                handle?.invoke(obj)
            } else {
                messageArray.push(message)
            }
        }

        /**
         * Not buffered: if no callback is registered yet, this token is discarded, and the caller
         * has to fetch it later through getToken.
         */
        fun onNewToken(token: String) {
            if (null != handle) {
                val obj = UTSJSONObject()
                obj.set("opt", "onToken")
                obj.set("token", token)
                handle?.invoke(obj)
            }
        }

        fun onDeletedMessages() {
            if (null != handle) {
                val obj = UTSJSONObject()
                obj.set("opt", "onDeletedMessages")
                handle?.invoke(obj)
            }
        }

        fun onMessageSent(msgId: String) {
            if (null != handle) {
                val obj = UTSJSONObject()
                obj.set("opt", "onMessageSent")
                obj.set("msgId", msgId)
                handle?.invoke(obj)
            }
        }

        /**
         * Requires a current activity and an app context, because the cast and the !! throw
         * without them; startForegroundService exists only from Android O (API 26), so older
         * versions use startService.
         */
        fun testService() {
            val intent = Intent(UTSAndroid.getUniActivity() as Context, ForeService().javaClass)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                UTSAndroid.getAppContext()!!.startForegroundService(intent)
            } else {

                UTSAndroid.getAppContext()!!.startService(intent)
            }
        }

        /**
         * With no context, this reports true, so callers treat the unknown case as permitted.
         */
        fun canDrawOverlays(): Boolean {
            val context = UTSAndroid.getAppContext()
            if (context != null) {
                return Settings.canDrawOverlays(context)
            }
            return true
        }

        /**
         * 跳转到显示在其他应用的上层的设置界面
         */
        fun goToOpenOverlaysSetting() {
            val activity = UTSAndroid.getUniActivity()
            if (activity != null) {
                // The "package:" URI opens the overlay permission screen for this app rather than
                // the general list.
                activity.startActivity(Intent(
                    Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                    Uri.parse("package:" + activity.packageName)
                ))
            }
        }


        /**
         * 跳转到无障碍模式界面
         */
        fun goToAccessibilitySettings() {
            val activity = UTSAndroid.getUniActivity()
            if (activity != null) {
                activity.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS));
            }
        }

        fun shownNotification(params: UTSJSONObject) {
            notificationNotify(params)
        }

        fun deleteNotificationChannel(channelId: String) {
            val context = UTSAndroid.getAppContext()
            if (context != null) {
                val notificationManager = NotificationManagerCompat.from(context)
                notificationManager.deleteNotificationChannel(channelId)
            }
        }

        /**
         * Throws NullPointerException when UTSAndroid returns null for the path.
         */
        fun getResourcePath(path: String): String {
            return UTSAndroid.getResourcePath(path)!!
        }

        fun createNotificationChannel(params: UTSJSONObject) {
            createChannel(params)
        }

        fun getUTSIntentData(): UTSJSONObject? {
            val activity = UTSAndroid.getUniActivity()
            if (activity != null) {
                val intent = activity.getIntent()
                val obj = UTSJSONObject()
                val data = intent.getData()
                if (data != null) {
                    val dataObj = UTSJSONObject()
                    dataObj.set("scheme", data.getScheme())
                    dataObj.set("host", data.getHost())
                    dataObj.set("path", data.getPath())
                    dataObj.set("query", data.getQuery())

                    obj.set("data", dataObj)
                }

                val extras = intent.getExtras()
                if (extras != null) {
                    val extraObj = UTSJSONObject()
                    val args = extras.keySet()
                    for (key in args) {
                        // Bundle.get returns each value with its own type, so extras are copied
                        // without conversion.
                        val value = extras.get(key)
                        extraObj.set(key, value)

                        obj.set("extras", extraObj)
                    }
                }
                return obj
            }

            return null
        }

        /**
         * With no context, this logs and reports true, just like canDrawOverlays.
         */
        fun getNotificationsEnable(): Boolean {
            val context = UTSAndroid.getAppContext()
            if (context != null) {
                val notificationManager = NotificationManagerCompat.from(context)
                return notificationManager.areNotificationsEnabled()
            }
            console.log("UTSAndroid.getAppContext() is null")
            return true
        }

        fun openAppNotificatioinSettings() {
            val context = UTSAndroid.getAppContext()
            if (context != null) {
                val intent = Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                intent.putExtra(Settings.EXTRA_APP_PACKAGE, context.getPackageName())
                // FLAG_ACTIVITY_NEW_TASK is needed because the activity is started from the
                // application context, not from an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                context.startActivity(intent)
            } else {
                console.log("UTSAndroid.getAppContext() is null")
            }
        }

    }
}
