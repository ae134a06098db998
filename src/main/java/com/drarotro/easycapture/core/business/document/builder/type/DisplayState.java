/*
 * Three display states, VISIBLE, READ_ONLY and HIDDEN, with no logic attached.
 */
package com.drarotro.easycapture.core.business.document.builder.type;

public enum DisplayState {
    VISIBLE, READ_ONLY, HIDDEN
}
