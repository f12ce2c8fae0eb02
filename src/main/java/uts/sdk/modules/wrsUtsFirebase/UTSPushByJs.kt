/*
 * Exposes each UTSPush companion function under a "ByJs" name for script callers, forwarding
 * arguments and return values unchanged. The two callback methods first turn a UTSCallback into a
 * Kotlin function. The three properties copy UTSPush's values once, when this companion object is
 * initialized.
 */
package uts.sdk.modules.wrsUtsFirebase

import com.google.firebase.messaging.RemoteMessage

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UTSPushByJs : UTSPush() {
    companion object {

        /**
         * This is a snapshot, not a live alias: when onCallback later replaces UTSPush.handle or
         * UTSPush.messageArray, these copies keep the earlier objects.
         */
        var handle = UTSPush.handle

        var messageArray = UTSPush.messageArray

        var firebaseMessagingServiceHandle = UTSPush.firebaseMessagingServiceHandle

        fun getBuildSDKVersionByJs() : Int {
            return UTSPush.getBuildSDKVersion()
        }

        fun initializeAppByJs() {
            UTSPush.initializeApp()
        }

        fun removeUTSIntentDataExtraByJs(key:String) {
            UTSPush.removeUTSIntentDataExtra(key)
        }

        fun removeUTSIntentDataDataByJs() {
            UTSPush.removeUTSIntentDataData()
        }

        fun onCallbackByJs(callback: UTSCallback) {
            // Reuses a function already cached on callback.fnJS; otherwise it builds a wrapper
            // that invokes the callback with the result and caches it. Registering the same
            // UTSCallback again therefore passes the same function.
            val fnJS = if (callback.fnJS != null) {
                callback.fnJS
            } else {
                callback.fnJS = fun(res: UTSJSONObject) {
                    callback(res)
                }
                callback.fnJS
            }

            // UTSPush.onCallback replaces any earlier listener, so the latest UTSCallback
            // registered here receives all later events.
            UTSPush.onCallback(fnJS as (UTSJSONObject) -> Unit)
        }

        fun registerForRemoteNotificationsByJs() {
            UTSPush.registerForRemoteNotifications()
        }


        fun getTokenByJs(callback: UTSCallback) {
            // Same wrapping as onCallbackByJs; the token result reaches the script through this
            // wrapper once the Firebase task completes.
            val fnJS = if (callback.fnJS != null) {
                callback.fnJS
            } else {
                callback.fnJS = fun(res: UTSJSONObject) {
                    callback(res)
                }
                callback.fnJS
            }

            UTSPush.getToken(fnJS as (UTSJSONObject) -> Unit)
        }

        fun onMessageReceivedByJs(message: RemoteMessage) {
            UTSPush.onMessageReceived(message)
        }


        fun onNewTokenByJs(token: String) {
            UTSPush.onNewToken(token)
        }

        fun onDeletedMessagesByJs() {
            UTSPush.onDeletedMessages()
        }

        fun onMessageSentByJs(msgId: String) {
            UTSPush.onMessageSent(msgId)
        }

        fun testServiceByJs() {
            UTSPush.testService()
        }

        fun canDrawOverlaysByJs() : Boolean {
            return UTSPush.canDrawOverlays()
        }

        fun goToOpenOverlaysSettingByJs() {
            UTSPush.goToOpenOverlaysSetting()
        }

        fun goToAccessibilitySettingsByJs() {
            UTSPush.goToAccessibilitySettings()
        }

        fun shownNotificationByJs(params: UTSJSONObject) {
            UTSPush.shownNotification(params)
        }

        fun deleteNotificationChannelByJs(channelId: String) {
            UTSPush.deleteNotificationChannel(channelId)
        }

        fun getResourcePathByJs(path: String) : String {
            return UTSPush.getResourcePath(path)
        }

        fun createNotificationChannelByJs(params: UTSJSONObject) {
            UTSPush.createNotificationChannel(params)
        }

        fun getUTSIntentDataByJs() : UTSJSONObject? {
            return UTSPush.getUTSIntentData()
        }

        fun getNotificationsEnableByJs() : Boolean {
            return UTSPush.getNotificationsEnable()
        }

        fun openAppNotificatioinSettingsByJs() {
            UTSPush.openAppNotificatioinSettings()
        }

    }
}
