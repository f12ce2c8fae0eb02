/*
 * Builds file paths under external storage; path creates missing parent folders on each call, but
 * the file itself is not created.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import android.os.Environment;

import com.neusoft.saca.cloudpush.sdk.message.MessageType;

import java.io.File;

/**
 * 消息附件（缩略图、视频截图）的本地路径：外部存储/CloudPush/应用标识/消息类型/消息ID
 */
public class PathUtil {

	private static String path(String appKey, String type, String name) {
		File file = new File(Environment.getExternalStorageDirectory(), "CloudPush/" + appKey + "/" + type + "/" + name);
		file.getParentFile().mkdirs();
		return file.getAbsolutePath();
	}

	public static String getLocalPathFileVideoThn(String appKey, long msgId) {
		return path(appKey, MessageType.VIDEO.name(), msgId + "_thn.jpg");
	}

	public static String getLocalPathFile(MessageType type, String appKey, long msgId, String url) {
		String name = url.substring(url.lastIndexOf('/') + 1);
		int query = name.indexOf('?');
		if (query >= 0) {
			name = name.substring(0, query);
		}
		int dot = name.lastIndexOf('.');
		return path(appKey, type.name(), msgId + (dot >= 0 ? name.substring(dot) : ""));
	}
}
