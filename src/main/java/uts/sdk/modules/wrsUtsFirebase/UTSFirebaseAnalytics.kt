/*
 * Wraps Firebase Analytics in static calls that share one lazily created instance. Each call
 * becomes a no-op while no app context exists. Event parameters arrive as UTSJSONObject and are
 * flattened into a Bundle chosen by each value's runtime type. The app instance ID is delivered
 * asynchronously through the callback.
 */
package uts.sdk.modules.wrsUtsFirebase

import android.os.Bundle

import com.google.firebase.analytics.FirebaseAnalytics

import io.dcloud.uts.JSON
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.UTSJSONObject

import java.math.BigDecimal

open class UTSFirebaseAnalytics {
	companion object {
		/**
		 * Stays null until a call finds an app context, so later calls retry creation.
		 */
		var mFirebaseAnalytics : FirebaseAnalytics? = null

		fun configure(){

		}
		
		fun getAppInstanceId(callback: ((msg: UTSJSONObject)-> Unit)): String{
			val listener = UTSCommonOnCompleteListener()
			listener.callback = callback
			// The return is always ""; the ID arrives later under "value". With no instance, the
			// callback never fires.
			getFirebaseAnalytics()?.appInstanceId?.addOnCompleteListener(listener)
			return ""
		}
		
		// Android SDK 封装 start
		fun getFirebaseAnalytics(): FirebaseAnalytics? {
			if(mFirebaseAnalytics == null){
				val context = UTSAndroid.getAppContext()
				if(context != null){
					mFirebaseAnalytics = FirebaseAnalytics.getInstance(context)
				}
			}
			return mFirebaseAnalytics
		}

		fun logEvent(name: String, params: UTSJSONObject?){
			val bundle = converToBundle(params)
			getFirebaseAnalytics()?.logEvent(name,bundle)
		}

		fun setDefaultEventParameters(params: UTSJSONObject?){
			val bundle = converToBundle(params)
			getFirebaseAnalytics()?.setDefaultEventParameters(bundle)
		}

		fun setUserProperty(name: String,value:String){
			getFirebaseAnalytics()?.setUserProperty(name,value)
		}

		fun setUserId(userId:String){
			getFirebaseAnalytics()?.setUserId(userId)
		}

		fun setAnalyticsCollectionEnabled(enable:Boolean){
			getFirebaseAnalytics()?.setAnalyticsCollectionEnabled(enable)
		}

		fun resetAnalyticsData(){
			getFirebaseAnalytics()?.resetAnalyticsData()
		}

		fun converToBundle( item: UTSJSONObject?):Bundle{
			val bundle = Bundle()
			if(item != null){
				item.toMap().forEach { value, key ->
					val typeName = value!!.javaClass.toString().lowercase()
					if(typeName.contains("string"))
					{
						bundle.putString(key,value as String)
					}
					else if(typeName.contains("int"))
					{
						bundle.putInt(key,value as Int)
					}
					else if(typeName.contains("double"))
					{
						bundle.putDouble(key,value as Double)
					}
					else if(typeName.contains("float"))
					{
						bundle.putFloat(key,value as Float)
					}
					else if(typeName.contains("long"))
					{
						bundle.putLong(key,value as Long)
					}
					else if(typeName.contains("bigdecimal"))
					{
						// BigDecimal is narrowed to a float, so digits beyond float precision are
						// lost.
						bundle.putFloat(key,(value as BigDecimal).toFloat())
					}
					else if(typeName.contains("utsjsonobject"))
					{
						// Nested objects, and every type not matched above, are stored as JSON
						// text.
						bundle.putString(key,JSON.stringify(value))
					}
					else{
						bundle.putString(key,JSON.stringify(value))
					}
				}
			}
			return bundle
		}
		// Android SDK 封装 end
	}
}
