package com.calmeto.main.search.bean;

/**
 * Gson target for the whole "dl_hotkey_interested_gp" key-list reply: code, msg and data.
 */
public class BaseSuggestKeyBean {
    private int code = -1;
    private String msg;
    private SuggestKeyData data;

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    public SuggestKeyData getData() {
        return data;
    }
}
