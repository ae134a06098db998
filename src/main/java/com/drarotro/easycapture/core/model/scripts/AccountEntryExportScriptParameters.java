/*
 * Script parameters carrying the accounting configuration, fixed at construction; the field
 * detection of ScriptParameters lets Jackson serialize it without a getter.
 */
package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

public class AccountEntryExportScriptParameters extends ScriptParameters {

    private final GeneralAccountingConfiguration configuration;

    public AccountEntryExportScriptParameters(GeneralAccountingConfiguration configuration) {
        this.configuration = configuration;
    }
}
