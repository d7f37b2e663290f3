/*
 * Groups the event types passed over the app's event bus as static nested classes. Several carry
 * no fields and signal by their type alone. The rest carry public payload fields that the sender
 * fills and receivers read directly.
 */
package com.calmeto.main.home.bean;

import com.syrenor.spn.vpn.VpnInfo;

public class EventbusEvents {
    public static class LoginEvent {
        public String from;
    }

    public static class LogoutEvent {
    }

    public static class OpenDrawerEvent {
    }

    public static class ShortsVideoEvent {
        public int currentPosition = -1;

        /**
         * This is the only constructor, so the -1 initializer is always replaced by the caller's
         * position.
         */
        public ShortsVideoEvent(int currentPosition) {
            this.currentPosition = currentPosition;
        }
    }

    public static class NetConnEvent {
        public boolean isConn;
    }

    public static class GoogleMainYtbShow {
    }

    public static class RelaunchAppEvent {
        /**
         * Constants meant for the from field, naming the screen that asked for the relaunch.
         */
        public static final String FROM_SETTING = "setting";
        public static final String FROM_MAIN = "main";

        public String from;

        public RelaunchAppEvent(String from) {
            this.from = from;
        }
    }

    public static class WebsiteAddFullEvent {
    }

    public static class AllSitesGuideEvent {
    }

    public static class AllSitesGuideShowEvent {
    }

    public static class VpnLayoutClickEvent {
    }

    public static class VpnLinkEvent {
        public String name;
        public String icon;
        public String desc;
        public boolean isBt;
    }

    /**
     * Carries the VpnInfo to connect with, plus retry and settings flags that receivers read as
     * they are.
     */
    public static class VpnStartLinkEvent {
        public VpnInfo hVpnInfo;
        public boolean isDefautretry;
        public boolean isTwoRetryConnect;
        public boolean onlySetting;
    }

    public static class VpnConnEvent {
        public String conn;
    }

    public static class VpnConnAuthEvent {
        public boolean authSuc;
    }

    public static class HideVpnUiEvent{}
    public static class DownloadFileSucEvent {
    }
}
