/*
 * Three-tab main screen: all three fragments are added hidden up front, and showTab hides the
 * current one, shows the chosen one and recolors the tab labels. Tab views and fragments share
 * indices 0 to 2, so both arrays must keep the same order. Activity results are handed, with the
 * showing fragment's WebView, to CommonWebActivity.onWebResult.
 */
package com.neusoft.hkgl.ui.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.neusoft.hkgl.App;
import com.neusoft.hkgl.R;
import com.neusoft.hkgl.base.BaseActivity;
import com.neusoft.hkgl.base.BaseFragment;
import com.neusoft.hkgl.ui.fragment.HomeFragment;
import com.neusoft.hkgl.ui.fragment.MineFragment;
import com.neusoft.hkgl.ui.fragment.MoneyFragment;

/**
 * 主界面：首页、我的、缴费三个标签
 */
public class MainActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Order must match tabs: home, mine, money.
     */
    private final BaseFragment[] fragments = {new HomeFragment(), new MineFragment(), new MoneyFragment()};
    private TextView[] tabs;
    private BaseFragment currentFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        App.getInstance().addActivity(this);

        tabs = new TextView[]{findViewById(R.id.tv_tab_home), findViewById(R.id.tv_tab_mine), findViewById(R.id.tv_tab_money)};
        for (int i = 0; i < fragments.length; i++) {
            // Each fragment is added and hidden in one transaction, so none is visible until
            // showTab picks one.
            getFragmentManager().beginTransaction().add(R.id.main_content, fragments[i]).hide(fragments[i]).commit();
            tabs[i].setOnClickListener(this);
        }
        // Runs the queued adds now, before showTab commits its hide and show transactions.
        getFragmentManager().executePendingTransactions();
        showTab(0);
    }

    @Override
    public void onClick(View v) {
        for (int i = 0; i < tabs.length; i++) {
            if (tabs[i] == v) {
                showTab(i);
            }
        }
    }

    private void showTab(int index) {
        // Null only on the first call, from onCreate.
        if (currentFragment != null) {
            getFragmentManager().beginTransaction().hide(currentFragment).commit();
        }
        currentFragment = fragments[index];
        getFragmentManager().beginTransaction().show(currentFragment).commit();
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getResources().getColor(i == index ? R.color.tab_selected : R.color.tab_normal));
        }
    }

    /**
     * 扫码、拍照、选图的结果交给当前标签的页面
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // currentFragment is set by showTab(0) in onCreate, so it is not null here.
        CommonWebActivity.onWebResult(this, currentFragment.mWebView, requestCode, resultCode, data);
    }
}
