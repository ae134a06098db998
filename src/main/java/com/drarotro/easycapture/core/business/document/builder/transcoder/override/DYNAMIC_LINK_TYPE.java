/*
 * Two link kinds, BUYER and THIRDPART. It has no TEMPLATE value, unlike
 * ATranscodValue.CONTEXT_SOURCE.
 */
package com.drarotro.easycapture.core.business.document.builder.transcoder.override;

public enum DYNAMIC_LINK_TYPE {
    BUYER, THIRDPART
}
