package com.drarotro.easycapture.core.model.connectors.output;

/**
 * Moments at which output connectors are matched against a document.
 */
public enum OutputTrigger {
    AFTER_VIDEOCODAGE, AFTER_ACCOUNTS_ENTRY, MANUAL
}
