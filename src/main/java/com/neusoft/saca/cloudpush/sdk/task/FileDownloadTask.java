/*
 * Downloads one URL into a local file on an AsyncTask worker thread and broadcasts the given
 * intent on the main thread when done. doInBackground first asks the server for the content
 * length, gives up when it is zero or unknown, and otherwise streams the body over the target file
 * through a second connection. onPostExecute sends the same intent whether the download succeeded
 * or failed, and sends nothing when the intent is null.
 */
package com.neusoft.saca.cloudpush.sdk.task;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

/**
 * 开启异步线程进行文件下载
 *  
 */
public class FileDownloadTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = FileDownloadTask.class.getSimpleName();
	private static final int CONNECTION_TIME_OUT = 30000;
	private static final int READ_TIME_OUT = 60000;
	private int threadNum = 1;
	// 文件路径
	private String filePath;
	// 文件url
	private String downloadUrl;
	/**
	 * Bytes written so far; it accumulates over the task's single run and is only logged.
	 */
	private int downloadLength = 0;
	private Intent intent;
	private Context context;

	/**
	 * downloadUrl is the remote URL and filePath is the local target file.
	 */
	public FileDownloadTask(Context context,Intent intent, String downloadUrl, String filePath) {
		this.downloadUrl = downloadUrl;
		this.filePath = filePath;
		this.intent = intent;
		this.context = context;
	}

	/**
	 * Writes the whole response from offset 0 over an emptied file. The "rwd" mode writes content
	 * synchronously to storage on each write.
	 */
	private boolean downloadFile(URL httpUrl, File file) {
		BufferedInputStream bis = null;
		RandomAccessFile fos = null;
		try {
			// This is a fresh connection, so it takes the same timeouts as the one in downloadFile().
			URLConnection connection = httpUrl.openConnection();
			connection.setConnectTimeout(CONNECTION_TIME_OUT);
			connection.setReadTimeout(READ_TIME_OUT);
			connection.setAllowUserInteraction(true);

			int len = 0;
			byte[] buf = new byte[1024];
			bis = new BufferedInputStream(connection.getInputStream());
			fos = new RandomAccessFile(file, "rwd");
			// Truncating and seeking to 0 makes an older, longer file at this path end up exactly
			// as long as the new download.
			fos.setLength(0);
			fos.seek(0);
			while ((len = bis.read(buf, 0, buf.length)) != -1) {
				fos.write(buf, 0, len);
				downloadLength += len;
			}
			Log.d(TAG, "current thread task has finished,all size:" + downloadLength);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		} finally {
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	private boolean downloadFile() {
		boolean result = false;
		try {
			URL httpUrl = new URL(downloadUrl);
			Log.d(TAG, "download file http path:" + downloadUrl);
			HttpURLConnection conn = (HttpURLConnection) httpUrl.openConnection();
			conn.setReadTimeout(READ_TIME_OUT);
			conn.setConnectTimeout(CONNECTION_TIME_OUT);
			conn.setChunkedStreamingMode(0);
			conn.setRequestMethod("GET");
			// getContentLength sends the request; it returns -1 when the server gives no length,
			// which counts as failure below just like an empty body.
			int downloadSize = conn.getContentLength();
			conn.disconnect();
			if (downloadSize <= 0) {
				Log.d(TAG, "读取文件失败" );
				return result;
			}

			File file = new File(filePath);
			result = downloadFile(httpUrl, file);

			Log.d(TAG, " all of downloadSize:" + downloadSize);
		} catch (MalformedURLException e) {
			e.printStackTrace();
			return false;
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}

		return result;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		return downloadFile();
	}

	@Override
	protected void onPostExecute(Boolean success) {
		super.onPostExecute(success);
		if (success) {
			if (intent != null) {
				context.sendBroadcast(intent);
			}
		} else {
			if (intent != null) {
				context.sendBroadcast(intent);
			}
		}
	}

}
