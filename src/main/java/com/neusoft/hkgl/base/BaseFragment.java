/*
 * Hosts one web page per tab in a WebView: subclasses give the path appended to HkglApi.url and
 * the JS bridge object, and may claim FragmentReloadEvents. EventBus registration spans onCreate
 * to onDestroy. onCreateView builds, configures and loads the WebView, and links off the app host
 * are handed to an outside activity. Each resume calls the JS function named by VIEWCLOSECALLBACK.
 */
package com.neusoft.hkgl.base;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.neusoft.hkgl.R;
import com.neusoft.hkgl.common.WebCallBack;
import com.neusoft.hkgl.core.HkglApi;
import com.neusoft.hkgl.event.FragmentReloadEvent;
import com.neusoft.hkgl.logger.LogUtils;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 首页各标签的网页界面
 */
public abstract class BaseFragment extends Fragment {

    /**
     * Null until onCreateView runs; MainActivity passes it along with activity results.
     */
    public WebView mWebView;

    /** H5界面关闭后，回调h5中关闭事件的方法名 */
    public String VIEWCLOSECALLBACK = "";

    /** 页面相对前端地址的路径 */
    protected abstract String getPagePath();

    /** 供页面调用的JS接口 */
    protected abstract WebCallBack createWebCallBack();

    /** 是否为本标签的刷新通知 */
    protected boolean isReloadEvent(FragmentReloadEvent event) {
        // The default rejects every event; MoneyFragment does not override it.
        return false;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EventBus.getDefault().register(this);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onReloadEvent(FragmentReloadEvent event) {
        // An event can arrive before onCreateView has created the WebView.
        if (isReloadEvent(event) && mWebView != null) {
            mWebView.reload();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mWebView = (WebView) inflater.inflate(R.layout.fragment_web, container, false);
        WebSettings settings = mWebView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setDatabaseEnabled(true);
        settings.setAllowFileAccess(false);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.addJavascriptInterface(createWebCallBack(), "javascriptInterface");
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (HkglApi.isAppPage(url)) {
                    // false lets the WebView itself load pages on the app host.
                    return false;
                }
                // 其他网站的页面不可调用JS接口，交给浏览器打开
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                    LogUtils.d(e.toString());
                }
                // true stops the WebView from loading the URL, even when no activity could open
                // it.
                return true;
            }
        });
        mWebView.loadUrl(HkglApi.url + getPagePath());
        return mWebView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // The name is not cleared here, so the function runs again on every later resume.
        if (!TextUtils.isEmpty(VIEWCLOSECALLBACK)) {
            mWebView.loadUrl("javascript:" + VIEWCLOSECALLBACK + "()");
        }
    }
}
