package com.drarotro.easycapture.core.model.users;

public final class Rights {

    /** The pages (and the actions behind them) a user may reach. */
    public enum PAGE_RIGHT {
        CAPTURE, VIDEOCODAGE, ACCOUNTS_ENTRY, ANALYTICALBREACKDOWN, MANAGE_CONFIGURATION, MANAGE_SESSION
    }
}
