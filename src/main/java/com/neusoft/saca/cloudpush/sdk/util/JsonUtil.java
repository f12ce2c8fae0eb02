/*
 * One shared Gson handles parsing and serializing; Gson instances are thread-safe, so a single
 * static copy serves all callers.
 */
package com.neusoft.saca.cloudpush.sdk.util;

import com.google.gson.Gson;
import com.google.gson.JsonParseException;

public class JsonUtil {

	private static final Gson GSON = new Gson();

	/**
	 * 解析JSON，内容为空或格式错误时返回null
	 */
	public static <T> T fromJson(String json, Class<T> clazz) {
		if (StringUtil.isEmpty(json)) {
			return null;
		}
		try {
			return GSON.fromJson(json, clazz);
		} catch (JsonParseException | IllegalStateException e) {
			return null;
		}
	}

	public static String toJson(Object obj) {
		return GSON.toJson(obj);
	}
}
