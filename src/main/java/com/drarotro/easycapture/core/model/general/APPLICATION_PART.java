package com.drarotro.easycapture.core.model.general;

/** Parts of the client application a request may come from. */
public enum APPLICATION_PART {
    VIDEOCODAGE, ACCOUNTING, TEMPLATE
}
