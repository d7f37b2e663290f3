/*
 * Models a version-check reply: a status code, a message and a data part whose android entry holds
 * the release details. Callers reach the details through getData().getVersionInfo() and read them
 * with getters. Every level is Serializable, so the reply can travel in a Bundle or Intent.
 */
package com.calmeto.main.my;

import java.io.Serializable;

public class VersionResponse implements Serializable {
    private int code;
    private String msg;
    private VersionData data;

    public VersionData getData() {
        return data;
    }

    public static class VersionData implements Serializable {
        private VersionDetail android;

        /**
         * Returns the android entry, which is null when the reply carried none.
         */
        public VersionDetail getVersionInfo() {
            return android;
        }

        public static class VersionDetail implements Serializable {
            private String new_version;
            private int isforce;
            private String dl_url;
            private String desc;
            private String h5_url;
            private int isnotice;
            private String force_lte_version;
            private String notice_lte_version;

            public String getApkUrl() {
                return dl_url;
            }

            /**
             * Returns the raw isforce number. The shown code does not define which values mean a
             * forced update.
             */
            public int getForceUpdate() {
                return isforce;
            }

            /**
             * Reads isnotice; there is no separate need-update field.
             */
            public int getNeedUpdate() {
                return isnotice;
            }

            public String getVersionName() {
                return new_version;
            }
        }
    }
}
