/*
 * Process-wide holder for the floating icon's menu entries and picture. Both fields are volatile,
 * so a value set on a loading thread is seen by other threads. Each getter returns null until its
 * setter runs, and the list is kept by reference as given.
 */
package com.qihoo.gamecenter.sdk.suspend.data;

import com.qihoo.gamecenter.sdk.suspend.floatwindow.icon.FloatIconInfo;
import com.qihoo.gamecenter.sdk.suspend.model.entity.CurrgameConfigEntity;

import java.util.List;

/**
 * The floating icon's loaded data: its menu and its picture.
 */
public class FloatDataManager {
    /** Told when an icon is shown or hidden. */
    public interface IconStateCallback {
        void onIconVisibleChanged(boolean visible);
    }

    private static final FloatDataManager instance = new FloatDataManager();
    private volatile List<CurrgameConfigEntity> menuList;
    private volatile FloatIconInfo iconInfo;

    public static FloatDataManager getInstance() {
        return instance;
    }

    public List<CurrgameConfigEntity> getMenuList() {
        return menuList;
    }

    public void setMenuList(List<CurrgameConfigEntity> menuList) {
        this.menuList = menuList;
    }

    public FloatIconInfo getIconInfo() {
        return iconInfo;
    }

    public void setIconInfo(FloatIconInfo iconInfo) {
        this.iconInfo = iconInfo;
    }
}
