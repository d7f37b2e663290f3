/*
 * Gson-mapped shape of the ad-config response: one group holding a list of items, each with a
 * download URL, an md5 checksum, a version and a file name.
 */
package com.calmeto.main.adconfig.model;

import java.io.Serializable;
import java.util.List;

public class AdConfigResponse implements Serializable {
    private static final long serialVersionUID = -671958543348052007L;
    public ConfigGroup dl_adconf_gp;

    public static class ConfigGroup implements Serializable {
        public List<ConfigItem> list;
        public Object map;

        public static class ConfigItem implements Serializable {
            public String url;
            public String md5;
            public String version;
            public String name;
        }
    }
}
