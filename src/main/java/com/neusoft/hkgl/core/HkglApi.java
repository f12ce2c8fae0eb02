package com.neusoft.hkgl.core;

public class HkglApi {

    public static final String DEFAULT_IP = "https://apps.server.example";

    public static final String DEFAULT_PORT = "443";

    /** 前端地址，启动时由 IpDialog 保存的 IP 与端口组成 */
    public static String url = DEFAULT_IP + ":" + DEFAULT_PORT;
}
