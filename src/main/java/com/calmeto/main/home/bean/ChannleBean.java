/*
 * Plain data holder for a channel entry with public title, key and reddot strings.
 */
package com.calmeto.main.home.bean;

public class ChannleBean {

    public String title;
    public String key;
    public String reddot;
}
