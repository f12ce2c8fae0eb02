/*
 * SQLite store behind one lazily built, synchronized singleton. onCreate makes the app_info,
 * message, message_enc and server_info tables, overloaded insert methods write each row bean, and
 * finders map cursor rows back through one shared generic reader. message_enc rows carry the
 * message columns plus time. Old messages are removed by deleteMessage, and server_info holds only
 * the URL setServerUrl last wrote.
 */
package com.neusoft.saca.cloudpush.sdk.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * 云推送数据库：已注册应用、已收消息、待解密消息、服务器地址
 */
public class CloudPushDatabaseManager extends SQLiteOpenHelper {

	private static final String DB_NAME = "cloudpush.db";
	/**
	 * onUpgrade is empty, so raising this number alone changes no table.
	 */
	private static final int DB_VERSION = 1;
	/** 已收消息保留的时间，过期由 deleteMessage 清除 */
	private static final long MESSAGE_KEEP_MILLIS = 7L * 24 * 60 * 60 * 1000;
	private static final String T_APP = "app_info";
	private static final String T_MSG = "message";
	private static final String T_ENC = "message_enc";
	private static final String T_SERVER = "server_info";

	private static CloudPushDatabaseManager instance;

	private CloudPushDatabaseManager(Context context) {
		super(context, DB_NAME, null, DB_VERSION);
	}

	/**
	 * Keeps the application context, not the caller's, so the singleton holds no activity.
	 */
	public static synchronized CloudPushDatabaseManager getInstance(Context context) {
		if (instance == null) {
			instance = new CloudPushDatabaseManager(context.getApplicationContext());
		}
		return instance;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		db.execSQL("CREATE TABLE " + T_APP + " (app_key TEXT PRIMARY KEY, package_name TEXT)");
		// msg_id has no unique constraint; findMessage returns the first row the query yields for
		// an app_key and msg_id pair.
		db.execSQL("CREATE TABLE " + T_MSG + " (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, app_key TEXT, content TEXT, receive_time INTEGER)");
		db.execSQL("CREATE TABLE " + T_ENC + " (id INTEGER PRIMARY KEY AUTOINCREMENT, msg_id INTEGER, app_key TEXT, content TEXT, receive_time INTEGER, time INTEGER)");
		// No key column; setServerUrl deletes all rows before inserting, leaving one row for
		// getServerUrl to read.
		db.execSQL("CREATE TABLE " + T_SERVER + " (url TEXT)");
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	public void insert(AppInfoTable appInfo) {
		ContentValues values = new ContentValues();
		values.put("app_key", appInfo.getAppKey());
		values.put("package_name", appInfo.getPackageName());
		// CONFLICT_REPLACE overwrites the row with the same app_key instead of failing.
		getWritableDatabase().insertWithOnConflict(T_APP, null, values, SQLiteDatabase.CONFLICT_REPLACE);
	}

	public void insert(MessageTable message) {
		getWritableDatabase().insert(T_MSG, null, values(message));
	}

	public void insert(MessageEncTable message) {
		ContentValues values = values(message);
		// Writes the same columns as a message row plus time.
		values.put("time", message.getTime());
		getWritableDatabase().insert(T_ENC, null, values);
	}

	private static ContentValues values(MessageTable message) {
		ContentValues values = new ContentValues();
		values.put("msg_id", message.getMsgId());
		values.put("app_key", message.getAppKey());
		values.put("content", message.getContent());
		values.put("receive_time", message.getReceiveTime());
		return values;
	}

	/**
	 * id is the autoincrement row id from getId, not msg_id.
	 */
	public void delete(MessageEncTable message, int id) {
		getWritableDatabase().delete(T_ENC, "id = ?", new String[]{String.valueOf(id)});
	}

	public MessageTable findMessage(String appKey, long msgId) {
		try (Cursor c = getReadableDatabase().query(T_MSG, null, "app_key = ? AND msg_id = ?",
				new String[]{String.valueOf(appKey), String.valueOf(msgId)}, null, null, null)) {
			// Returns null when no row matches; try-with-resources closes the cursor either way.
			return c.moveToFirst() ? read(c, new MessageTable()) : null;
		}
	}

	public MessageEncTable findMessageEnc(String appKey, long msgId) {
		List<MessageEncTable> list = findMessageEnc("app_key = ? AND msg_id = ?",
				new String[]{String.valueOf(appKey), String.valueOf(msgId)});
		// With several matches, the one with the lowest id is returned, since rows are ordered by
		// id.
		return list.isEmpty() ? null : list.get(0);
	}

	public List<MessageEncTable> findMessageEnc() {
		// A null selection and null args select every row, lowest id first.
		return findMessageEnc(null, null);
	}

	private List<MessageEncTable> findMessageEnc(String where, String[] args) {
		List<MessageEncTable> list = new ArrayList<>();
		try (Cursor c = getReadableDatabase().query(T_ENC, null, where, args, null, null, "id")) {
			while (c.moveToNext()) {
				MessageEncTable message = read(c, new MessageEncTable());
				// time is read here because read fills only MessageTable's columns.
				message.setTime(c.getInt(c.getColumnIndexOrThrow("time")));
				list.add(message);
			}
		}
		return list;
	}

	/**
	 * Generic so one reader fills both MessageTable and MessageEncTable; getColumnIndexOrThrow
	 * throws if a column is missing.
	 */
	private static <T extends MessageTable> T read(Cursor c, T message) {
		message.setId(c.getLong(c.getColumnIndexOrThrow("id")));
		message.setMsgId(c.getLong(c.getColumnIndexOrThrow("msg_id")));
		message.setAppKey(c.getString(c.getColumnIndexOrThrow("app_key")));
		message.setContent(c.getString(c.getColumnIndexOrThrow("content")));
		message.setReceiveTime(c.getLong(c.getColumnIndexOrThrow("receive_time")));
		return message;
	}

	public AppInfoTable findAppInfo(String appKey) {
		try (Cursor c = getReadableDatabase().query(T_APP, null, "app_key = ?",
				new String[]{String.valueOf(appKey)}, null, null, null)) {
			if (!c.moveToFirst()) {
				return null;
			}
			AppInfoTable appInfo = new AppInfoTable();
			appInfo.setAppKey(c.getString(c.getColumnIndexOrThrow("app_key")));
			appInfo.setPackageName(c.getString(c.getColumnIndexOrThrow("package_name")));
			return appInfo;
		}
	}

	/**
	 * 清除过期的已收消息
	 */
	public void deleteMessage() {
		// E.g. at now = 1,000,000,000,000 ms, before = 999,395,200,000 and rows with a smaller
		// receive_time are deleted; receive_time must be in the same epoch milliseconds.
		long before = System.currentTimeMillis() - MESSAGE_KEEP_MILLIS;
		getWritableDatabase().delete(T_MSG, "receive_time < ?", new String[]{String.valueOf(before)});
	}

	public void setServerUrl(String url) {
		SQLiteDatabase db = getWritableDatabase();
		db.delete(T_SERVER, null, null);
		ContentValues values = new ContentValues();
		values.put("url", url);
		db.insert(T_SERVER, null, values);
	}

	public String getServerUrl() {
		try (Cursor c = getReadableDatabase().query(T_SERVER, new String[]{"url"}, null, null, null, null, null)) {
			// Null when no URL has been stored.
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}
}
