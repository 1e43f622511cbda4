package com.garbevan.user;

import com.garbevan.PubClass.PubClass;
import com.garbevan.base.BaseApp;

/**
 * The logged-in user, as MainHome.loginSuccess and the login screen store it.
 */
public final class UserIdHelper {

    private UserIdHelper() {
    }

    public static String getUserId() {
        return new PubClass().getPrefData(BaseApp.Companion.getInstance(), "id");
    }

    public static String getPassword() {
        return new PubClass().getPrefData(BaseApp.Companion.getInstance(), "psd");
    }
}
