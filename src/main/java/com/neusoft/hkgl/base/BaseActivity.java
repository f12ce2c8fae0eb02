/*
 * Activity base whose layout-wired header back button just finishes the current screen.
 */
package com.neusoft.hkgl.base;

import android.app.Activity;
import android.view.View;

public class BaseActivity extends Activity {

    /**
     * 头部左按钮（返回），布局中 android:onClick 调用
     */
    public void onHeadLeftButtonClick(View v) {
        finish();
    }
}
