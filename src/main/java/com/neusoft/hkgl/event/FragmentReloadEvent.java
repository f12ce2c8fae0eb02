/*
 * Event that BaseFragment receives through EventBus; HomeFragment reloads when the home flag is
 * set, MineFragment when the mine flag is, and both start false.
 */
package com.neusoft.hkgl.event;

public class FragmentReloadEvent {

    private boolean reloadHomeFragment;

    private boolean reloadMineFragment;

    public boolean isReloadHomeFragment() {
        return reloadHomeFragment;
    }

    public void setReloadHomeFragment(boolean reloadHomeFragment) {
        this.reloadHomeFragment = reloadHomeFragment;
    }

    public boolean isReloadMineFragment() {
        return reloadMineFragment;
    }

    public void setReloadMineFragment(boolean reloadMineFragment) {
        this.reloadMineFragment = reloadMineFragment;
    }
}
