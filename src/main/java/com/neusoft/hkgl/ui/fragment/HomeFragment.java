/*
 * Home tab page at /home, with its own WebCallBack, reloaded by events whose home flag is set.
 */
package com.neusoft.hkgl.ui.fragment;

import com.neusoft.hkgl.base.BaseFragment;
import com.neusoft.hkgl.common.WebCallBack;
import com.neusoft.hkgl.event.FragmentReloadEvent;

/**
 * 首页
 */
public class HomeFragment extends BaseFragment {

    @Override
    protected String getPagePath() {
        return "/home";
    }

    @Override
    protected WebCallBack createWebCallBack() {
        // Called from onCreateView, when getActivity() returns the host activity.
        return new WebCallBack(getActivity(), this);
    }

    @Override
    protected boolean isReloadEvent(FragmentReloadEvent event) {
        return event.isReloadHomeFragment();
    }
}
