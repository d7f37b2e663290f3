/*
 * Holds one saved login (realm, origin, form action, username and password), with a validity check
 * and a credential comparison. The no-argument constructor sets every field to "", so such an item
 * starts out invalid.
 */
package com.syrenor.spn.login;

import android.text.TextUtils;

public class LoginAuthItem {

    public String signonRealm;
    public String mOrigin;
    public String action;
    public String username;
    public String password;

    public LoginAuthItem() {
        signonRealm = "";
        mOrigin = "";
        action = "";
        username = "";
        password = "";
    }

    public LoginAuthItem(String signonRealm, String origin, String action, String username, String password) {
        this.signonRealm = signonRealm;
        mOrigin = origin;
        this.action = action;
        this.username = username;
        this.password = password;
    }

    /**
     * Realm, username and password must be non-empty; origin and action may be empty.
     */
    public boolean isValid() {
        return !TextUtils.isEmpty(signonRealm) && !TextUtils.isEmpty(username) && !TextUtils.isEmpty(password);
    }

    /**
     * Compares only username and password; a null username or password on this item throws
     * NullPointerException.
     */
    public boolean sameCredentials(LoginAuthItem otherItem) {
        if (otherItem == null) {
            return false;
        }
        return username.equals(otherItem.username) && password.equals(otherItem.password);
    }
}
