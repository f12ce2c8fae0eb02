/*
 * Background task that grabs one frame from a video, crops it to the requested size and writes it
 * as JPEG to filePath, then broadcasts the held intent on the UI thread.
 */
package com.neusoft.saca.cloudpush.sdk.task;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.AsyncTask;

import com.neusoft.saca.cloudpush.sdk.log.CPLog;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;

/**
 * 取视频的一帧，按宽高生成缩略图保存到指定路径，然后发送广播
 */
public class LoadVideoImageTask extends AsyncTask<Void, Void, Boolean> {

	private static final String TAG = LoadVideoImageTask.class.getSimpleName();
	private Context context;
	private Intent intent;
	private String videoUrl;
	private String filePath;
	private int width;
	private int height;

	public LoadVideoImageTask(Context context, Intent intent, String videoUrl, String filePath, int width, int height) {
		this.context = context;
		this.intent = intent;
		this.videoUrl = videoUrl;
		this.filePath = filePath;
		this.width = width;
		this.height = height;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		MediaMetadataRetriever retriever = new MediaMetadataRetriever();
		try {
			// The header-map overload lets a remote address be read; the empty map sends no extra
			// headers.
			retriever.setDataSource(videoUrl, new HashMap<String, String>());
			Bitmap frame = retriever.getFrameAtTime();
			// A null frame means no image could be decoded; no file is written and the task
			// reports false.
			if (frame == null) {
				return false;
			}
			// extractThumbnail scales and center-crops to exactly width by height, so the stored
			// file has those dimensions.
			Bitmap thumbnail = ThumbnailUtils.extractThumbnail(frame, width, height);
			try (FileOutputStream out = new FileOutputStream(filePath)) {
				// Quality is 90 of 100; the try block closes the stream even when compress fails.
				return thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, out);
			}
		} catch (IOException | RuntimeException e) {
			CPLog.e(TAG, "load video frame error: " + videoUrl, e);
			return false;
		} finally {
			// Runs on every exit, including the early false return, so the native retriever is
			// always released.
			try {
				retriever.release();
			} catch (IOException | RuntimeException e) {
				CPLog.e(TAG, "release error", e);
			}
		}
	}

	@Override
	protected void onPostExecute(Boolean success) {
		// 与文件下载相同，成功与否都发送广播
		if (intent != null) {
			context.sendBroadcast(intent);
		}
	}
}
