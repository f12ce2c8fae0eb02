/*
 * Turns a finished string Task into one UTSJSONObject for the callback, with "flag" marking
 * success and "value" holding the result or "msg" the exception text.
 */
package uts.sdk.modules.wrsUtsFirebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString

class UTSCommonOnCompleteListener : OnCompleteListener<String> {
	public var callback: ((msg: UTSJSONObject) -> Unit)? = null
	override fun onComplete(task: Task<String>) {
		val data = UTSJSONObject()
		if(task.isSuccessful) {
		    data.set("flag" , true)
			data.set("value" , task.getResult())
		}else{
			data.set("flag" , false)
		    data.set("msg" , task.getException().toString())
		}
		// With no callback set, the result is dropped.
		callback?.invoke(data)
	}
}
