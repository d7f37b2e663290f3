package com.syrenor.spn.home.gridsite;

/**
 * Gson-mapped site description whose underscored field names serve as the JSON keys. The Expose
 * annotations only filter fields when Gson is built to exclude unannotated fields. Every value,
 * flags and order included, is a string: unset text fields default to empty, the flag fields to
 * "0" and both order fields to "-1", and the getters return them without conversion.
 */
public final class SiteInfo {
	@com.google.gson.annotations.Expose
	private String title = "";
	
	@com.google.gson.annotations.Expose
	private String url = "";
	
	@com.google.gson.annotations.Expose
	private String logo_url = "";
	
	@com.google.gson.annotations.Expose
	private String load_logo_url = "";
	
	@com.google.gson.annotations.Expose
	private String def_added = "0";
	
	@com.google.gson.annotations.Expose
	private String is_sq = "0";
	
	@com.google.gson.annotations.Expose
	private String type = "";
	
	@com.google.gson.annotations.Expose
	private String order = "-1";
	
	@com.google.gson.annotations.Expose
	private String order_in = "-1";
	
	@com.google.gson.annotations.Expose
	private String is_rec = "0";
	
	@com.google.gson.annotations.Expose
	private String is_hot = "0";
	
	public final String getTitle() {
		return title;
	}
	
	public final String getUrl() {
		return url;
	}
	
	public final String getLogoUrl() {
		return logo_url;
	}
	
	public final String getLoadLogoUrl() {
		return load_logo_url;
	}
	
	public final String getDefAdded() {
		return def_added;
	}
	
	public final String getIsSq() {
		return is_sq;
	}
	
	public final String getType() {
		return type;
	}
	
	public final String getOrder() {
		return order;
	}
	
	public final String getOrderIn() {
		return order_in;
	}
	
	public final String getIsRec() {
		return is_rec;
	}
	
	public final String getIsHot() {
		return is_hot;
	}
}
