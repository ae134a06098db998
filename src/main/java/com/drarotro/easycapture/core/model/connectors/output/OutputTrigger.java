package com.drarotro.easycapture.core.model.connectors.output;

/** When a connector sends a document: after the indexes are validated, after the accounting entry, or only on a manual export. */
public enum OutputTrigger {
    AFTER_VIDEOCODAGE, AFTER_ACCOUNTS_ENTRY, MANUAL
}
