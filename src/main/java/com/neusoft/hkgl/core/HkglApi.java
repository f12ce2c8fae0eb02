/*
 * Holds the tab pages' base URL and the host test that keeps links inside the WebView.
 */
package com.neusoft.hkgl.core;

import android.net.Uri;

public class HkglApi {

    public static final String DEFAULT_IP = "https://apps.server.example";

    public static final String DEFAULT_PORT = "443";

    /** 前端地址，启动时由 IpDialog 保存的 IP 与端口组成 */
    public static String url = DEFAULT_IP + ":" + DEFAULT_PORT;

    /** 是否为前端地址上的页面：只有这些页面在 WebView 中打开，可调用 javascriptInterface */
    public static boolean isAppPage(String pageUrl) {
        String host = Uri.parse(pageUrl).getHost();
        // Compares hosts only, ignoring case, scheme, port and path; a URL without a host never
        // matches.
        return host != null && host.equalsIgnoreCase(Uri.parse(url).getHost());
    }
}
