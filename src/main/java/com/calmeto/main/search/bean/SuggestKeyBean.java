package com.calmeto.main.search.bean;

/**
 * One suggested keyword: a hot key, an interested key or an adult title.
 */
public class SuggestKeyBean {
    private String title;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    @Override
    public String toString() {
        return "SuggestKeyBean{title='" + title + "'}";
    }
}
