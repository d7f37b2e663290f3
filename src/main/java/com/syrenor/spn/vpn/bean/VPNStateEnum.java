package com.syrenor.spn.vpn.bean;

/**
 * The VPN button's state in the drawer, the location bar and the notification.
 */
public enum VPNStateEnum {
    DIS_CONNECTED,
    CONNECTING,
    CONNECTED,
    ERROR
}
