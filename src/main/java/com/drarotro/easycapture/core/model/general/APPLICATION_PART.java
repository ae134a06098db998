package com.drarotro.easycapture.core.model.general;

public enum APPLICATION_PART {
    VIDEOCODAGE, ACCOUNTING, TEMPLATE
}
