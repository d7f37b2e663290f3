/*
 * Gson reply envelope; code and errno default to -1 so missing fields never count as success.
 */
package com.common.unit.net;

import com.google.gson.JsonElement;

public class DefaultResponseBean extends ResponseBase {
    public int code = -1;
    public String msg;
    public int errno = -1;
    public String errmsg;
    public JsonElement data;
}
