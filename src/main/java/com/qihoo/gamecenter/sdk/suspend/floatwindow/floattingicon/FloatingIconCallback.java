package com.qihoo.gamecenter.sdk.suspend.floatwindow.floattingicon;

/**
 * What the floating icon reports: events (1 menu shown, 4 more items shown, 5 icon clicked) and
 * menu taps.
 */
public interface FloatingIconCallback {
    /**
     * Untyped data for the tapped entry. The reader casts objParam to whatever the sender put
     * there.
     */
    class MenuData {
        public Object objParam;

        public MenuData(Object objParam) {
            this.objParam = objParam;
        }
    }

    void onEvent(int eventType);

    void onMenuClick(MenuData menuData);
}
