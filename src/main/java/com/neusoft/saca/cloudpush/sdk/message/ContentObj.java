/*
 * Gson fills dataList by field name, and dataList stays null when the JSON lacks it; DataObj is
 * static, so Gson can build it without an outer instance.
 */
package com.neusoft.saca.cloudpush.sdk.message;

import java.util.List;

/**
 * 图片、视频、网页链接消息的内容
 */
public class ContentObj {

	private List<DataObj> dataList;

	public List<DataObj> getDataList() {
		return dataList;
	}

	public static class DataObj {

		private String mainUrl;
		private String thumbnailUrl;

		public String getMainUrl() {
			return mainUrl;
		}

		public String getThumbnailUrl() {
			return thumbnailUrl;
		}
	}
}
