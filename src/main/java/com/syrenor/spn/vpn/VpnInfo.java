/*
 * Plain data holder for one VPN server entry, with public fields that callers set directly; only
 * the numeric load fields and the description have defaults.
 */
package com.syrenor.spn.vpn;

public class VpnInfo {
    public String account;
    public String eapPassword;
    public String eapUser;
    public String password;
    public String city;
    public String country;
    public String hostIp;
    public String serverLoad;
    public int serverLoadInt = 0;
    public String serviceType;
    public String sort;
    public String icon;
    public int isBt;
    public float loadRatio = 0.0F;
    /**
     * The description defaults to an empty string rather than null, unlike the other text fields.
     */
    public String desc = "";

    public VpnInfo() {
    }

    @Override
    public String toString() {
        // The labels use snake_case keys such as host_ip and ico instead of the field names, and
        // the password fields are included as stored.
        return "VpnInfo{account='" + this.account + '\'' + ", eappasswd='" + this.eapPassword + '\'' + ", eapuser='" + this.eapUser + '\'' + ", passwd='" + this.password + '\'' + ", city='" + this.city + '\'' + ", country='" + this.country + '\'' + ", host_ip='" + this.hostIp + '\'' + ", server_load='" + this.serverLoad + '\'' + ", server_load_int=" + this.serverLoadInt + ", service_type='" + this.serviceType + '\'' + ", sort='" + this.sort + '\'' + ", ico='" + this.icon + '\'' + ", is_bt=" + this.isBt + ", desc='" + this.desc + '\'' + '}';
    }
}
