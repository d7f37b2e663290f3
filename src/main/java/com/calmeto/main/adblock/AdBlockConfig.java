/*
 * Plain Gson-mapped shape of the app-settings response; only the filter URL in the nested settings
 * map is read, by the ad-block rule fetcher.
 */
package com.calmeto.main.adblock;

import java.io.Serializable;

public class AdBlockConfig implements Serializable {
    private static final long serialVersionUID = -671958543348052007L;
    public AppSetting dl_appsetting;

    public static class AppSetting implements Serializable {
        public Object list;
        public SettingsMap map;

        public static class SettingsMap implements Serializable{
            public String adsfilter;
            public String torrent_switch;
            public String torrent_domain;
        }
    }
}
