/*
 * Exposes UTSFirebaseAnalytics to the JS side. Each ByJs method forwards to the same-named base
 * method and returns its result unchanged.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import io.dcloud.uts.UTSCallback
import io.dcloud.uts.UTSJSONObject

open class UTSFirebaseAnalyticsByJs: UTSFirebaseAnalytics() {
	companion object {
		/**
		 * Copied once when the companion initialises. Later lazy creation in the base class does
		 * not update this field.
		 */
		var mFirebaseAnalytics : FirebaseAnalytics? = UTSFirebaseAnalytics.mFirebaseAnalytics

		fun configureByJs(){
			UTSFirebaseAnalytics.configure()
		}
		
		fun getAppInstanceIdByJs(callback: UTSCallback) : String{
			// The first call wraps the UTSCallback in a Kotlin function and stores it in fnJS, so
			// later calls reuse the same wrapper. The cast fits it to the callback type that
			// getAppInstanceId expects.
			return UTSFirebaseAnalytics.getAppInstanceId((if (callback.fnJS != null) callback.fnJS else {
				callback.fnJS = fun(resp : UTSJSONObject){
					callback.invoke(resp)
				}
				callback.fnJS
			}) as (resp: UTSJSONObject) -> Unit)
		}
		
		// Android SDK 封装 start
		fun getFirebaseAnalyticsByJs() : FirebaseAnalytics?{
			return UTSFirebaseAnalytics.getFirebaseAnalytics()
		}

		fun logEventByJs(name: String, params: UTSJSONObject?){
			UTSFirebaseAnalytics.logEvent(name,params)
		}

		fun setDefaultEventParametersByJs(params: UTSJSONObject?){
			UTSFirebaseAnalytics.setDefaultEventParameters(params)
		}

		fun setUserPropertyByJs(name: String,value:String){
			UTSFirebaseAnalytics.setUserProperty(name,value)
		}

		fun setUserIdByJs(userId:String){
			UTSFirebaseAnalytics.setUserId(userId)
		}

		fun setAnalyticsCollectionEnabledByJs(enable:Boolean){
			UTSFirebaseAnalytics.setAnalyticsCollectionEnabled(enable)
		}

		fun resetAnalyticsDataByJs(){
			UTSFirebaseAnalytics.resetAnalyticsData()
		}

		fun converToBundleByJs( item: UTSJSONObject?):Bundle{
			return UTSFirebaseAnalytics.converToBundle(item);
		}
		// Android SDK 封装 end
	}
}
