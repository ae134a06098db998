package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

/** Parameters of a script exporting account entries, with the accounting settings. */
public class AccountEntryExportScriptParameters extends ScriptParameters {

    private final GeneralAccountingConfiguration configuration;

    public AccountEntryExportScriptParameters(GeneralAccountingConfiguration configuration) {
        this.configuration = configuration;
    }
}
