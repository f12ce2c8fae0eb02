/*
 * Mine tab page at /my, with its own WebCallBack, reloaded by events whose mine flag is set.
 */
package com.neusoft.hkgl.ui.fragment;

import com.neusoft.hkgl.base.BaseFragment;
import com.neusoft.hkgl.common.WebCallBack;
import com.neusoft.hkgl.event.FragmentReloadEvent;

/**
 * 我的
 */
public class MineFragment extends BaseFragment {

    @Override
    protected String getPagePath() {
        return "/my";
    }

    @Override
    protected WebCallBack createWebCallBack() {
        // Runs inside onCreateView, so getActivity() already returns the host activity.
        return new WebCallBack(getActivity(), this);
    }

    @Override
    protected boolean isReloadEvent(FragmentReloadEvent event) {
        return event.isReloadMineFragment();
    }
}
