package com.drarotro.easycapture.core.business.document.builder.transcoder.override;

/**
 * Whose data a dynamic transcoding reads.
 */
public enum DYNAMIC_LINK_TYPE {
    BUYER, THIRDPART
}
