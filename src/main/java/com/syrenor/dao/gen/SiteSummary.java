/*
 * Holds a Gson-mapped site title, logo URL and sort string; each field defaults to an empty
 * string, and sort has no getter.
 */
package com.syrenor.dao.gen;

import com.google.gson.annotations.Expose;

public final class SiteSummary {
    @Expose
    private String title     = "";
    @Expose
    private String logo_url  = "";
    @Expose
    private String sort      = "";

    public final String getTitle() {
        return title;
    }

    public final String getLogoUrl() {
        return logo_url;
    }
}
