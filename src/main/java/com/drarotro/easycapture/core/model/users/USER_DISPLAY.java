package com.drarotro.easycapture.core.model.users;

import com.drarotro.easycapture.core.model.users.Rights.PAGE_RIGHT;

import java.util.Arrays;

/**
 * The document lists a client can display, each reserved to the users holding its page right.
 */
public enum USER_DISPLAY {
    CAPTURE(PAGE_RIGHT.CAPTURE),
    VIDEOCODAGE(PAGE_RIGHT.VIDEOCODAGE),
    ACCOUNTS_ENTRY(PAGE_RIGHT.ACCOUNTS_ENTRY),
    ANALYTICAL_BREAKDOWN(PAGE_RIGHT.ANALYTICALBREACKDOWN);

    private final PAGE_RIGHT right;

    USER_DISPLAY(PAGE_RIGHT pRight) {
        right = pRight;
    }

    public static USER_DISPLAY getValueFromWS(String source) {
        return Arrays.stream(values()).filter(d -> d.name().equalsIgnoreCase(source)).findFirst().orElse(CAPTURE);
    }

    public boolean isAccessibleFrom(OBUser user) {
        return user != null && user.canAccessPage(right);
    }
}
