/*
 * Copies the data behind a content URI into a "crm-attachments" folder in the app cache and
 * returns the copy's absolute path. Any failure is logged as a warning and yields an empty string
 * instead of an exception. The JS-facing function only forwards to the lambda.
 */
package uts.sdk.modules.crmFileCopy

import android.net.Uri

import io.dcloud.uts.Date
import io.dcloud.uts.UTSAndroid
import io.dcloud.uts.console
import io.dcloud.uts.toString

import java.io.File
import java.io.FileOutputStream

val copyContentUriToLocalFile = fun(uriString: String, fileName: String): String {
	try {
		val mContext = UTSAndroid.getAppContext()!!
		val mUri = Uri.parse(uriString)
		val contentResolver = mContext.getContentResolver()!!
		// Each `!!` turns a missing context, resolver or stream into an exception, which the catch
		// below turns into "".
		val inputStream = contentResolver.openInputStream(mUri)!!
		val outputDir = File(mContext.getCacheDir(), "crm-attachments")
		if (!outputDir.exists()) {
			outputDir.mkdirs()
		}
		// Path separators in the name would point outside the attachment folder
		val normalizedFileName = fileName.replace("/", "_").replace("\\", "_")
		// A name that is empty, such as an empty input, gets a timestamp name of "attachment-"
		// followed by the current milliseconds in base 10.
		val safeFileName = if (normalizedFileName.isEmpty()) {
			"attachment-" + Date.now().toString(10)
		} else {
			normalizedFileName
		}
		val outputFile = File(outputDir, safeFileName)
		// An existing file with the same name is overwritten. Both streams are closed however the
		// copy ends.
		inputStream.use { FileOutputStream(outputFile).use { outputStream ->
			val buffer = ByteArray(8192)
			// read returns -1 at end of stream, and each pass writes only the bytesRead bytes
			// actually filled, at most 8192.
			var bytesRead = inputStream.read(buffer)
			while (bytesRead != -1) {
				outputStream.write(buffer, 0, bytesRead)
				bytesRead = inputStream.read(buffer)
			}
			outputStream.flush()
			outputStream.close()
			inputStream.close()
		} }
		return outputFile.getAbsolutePath()
	} catch (error: Throwable) {
		console.warn("[crm-file-copy] 复制 content:// 文件失败: " + error)
		return ""
	}
}

fun copyContentUriToLocalFileByJs(uriString: String, fileName: String): String {
	return copyContentUriToLocalFile.invoke(uriString, fileName);
}
