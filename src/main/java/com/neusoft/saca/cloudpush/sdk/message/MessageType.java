/*
 * PathUtil uses each constant's name() as a folder name, so renaming a constant moves where files
 * are stored.
 */
package com.neusoft.saca.cloudpush.sdk.message;

/**
 * 推送消息的类型
 */
public enum MessageType {
	TXT, COMMAND, USERDEF, NOTIFICATION, IMAGE, VIDEO, WEBLINK
}
