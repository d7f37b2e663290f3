/*
 * Gson target for a hot-keyword reply: a list of titled entries.
 */
package com.calmeto.main.search.bean;

import java.util.List;

public class HotkeyListBean {

    public List<ListBean> list;

    public static class ListBean {
        public String title;
    }
}
