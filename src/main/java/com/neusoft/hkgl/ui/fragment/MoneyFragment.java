/*
 * Money tab page at /money with its own WebCallBack; it keeps BaseFragment's isReloadEvent, so no
 * FragmentReloadEvent reloads it.
 */
package com.neusoft.hkgl.ui.fragment;

import com.neusoft.hkgl.base.BaseFragment;
import com.neusoft.hkgl.common.WebCallBack;

/**
 * 缴费
 */
public class MoneyFragment extends BaseFragment {

    @Override
    protected String getPagePath() {
        return "/money";
    }

    @Override
    protected WebCallBack createWebCallBack() {
        return new WebCallBack(getActivity(), this);
    }
}
