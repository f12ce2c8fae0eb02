/*
 * Same as UTSCommonOnCompleteListener except that a successful result goes under "token". A
 * failure sets "flag" false and "msg" to the exception text.
 */
package uts.sdk.modules.wrsUtsFirebase

import com.google.android.gms.tasks.OnCompleteListener
import com.google.android.gms.tasks.Task

import io.dcloud.uts.UTSJSONObject
import io.dcloud.uts.toString

class UTSOnCompleteListener : OnCompleteListener<String> {
	public var callback: ((msg: UTSJSONObject) -> Unit)? = null
	override fun onComplete(task: Task<String>) {
		val data = UTSJSONObject()
		if(task.isSuccessful)
		{
		    data.set("flag" , true)
			data.set("token" , task.getResult())
		}
		else
		{
			data.set("flag" , false)
		    data.set("msg" , task.getException().toString())
		}
		callback?.invoke(data)
	}
}
