/*
 * Gson model for the data part of the suggestion reply; SearchDataCache reads only the public
 * dl_hotkey_interested_gp field, whose list entries carry the titles that become interested keys.
 */
package com.calmeto.main.search.bean;

import java.util.List;

public class SuggestKeyData {

    List<SuggestKeyBean> hotkey;
    List<SuggestKeyBean> interested;
    public DlHotkeyInterestedGpBean dl_hotkey_interested_gp;

    public List<SuggestKeyBean> getHotkey() {
        return hotkey;
    }

    public void setHotkey(List<SuggestKeyBean> hotkey) {
        this.hotkey = hotkey;
    }

    public List<SuggestKeyBean> getInterested() {
        return interested;
    }

    public void setInterested(List<SuggestKeyBean> interested) {
        this.interested = interested;
    }

    @Override
    public String toString() {
        return "HotKeyData{" +
                "hotkey=" + hotkey +
                ", interested=" + interested +
                '}';
    }

    /**
     * Holds the keyword list under its JSON name; map is typed as Object, so Gson fills it with
     * whatever generic structure the reply holds.
     */
    public static class DlHotkeyInterestedGpBean {
        public List<ListBean> list;
        public Object map;

        public static class ListBean {
            public String title;
        }
    }
}
