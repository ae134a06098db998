package com.drarotro.easycapture.core.business.document.builder.type;

/**
 * How an index is shown to the user.
 */
public enum DisplayState {
    VISIBLE, READ_ONLY, HIDDEN
}
