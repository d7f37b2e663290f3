package com.syrenor.spn.account;

/**
 * The signed-in YouTube account found in a page: its id token, name and photo URL.
 */
public class UserBean {
    public String token;
    public String name;
    public String avatar;

    public UserBean(String token, String name, String avatar) {
        this.token = token;
        this.name = name;
        this.avatar = avatar;
    }

    @Override
    public String toString() {
        return "UserBean{name='" + name + "', avatar='" + avatar + "'}";
    }
}
