package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

/** Parameters of a script exporting documents, with the accounting settings. */
public class DocumentExportScriptParameters extends ScriptParameters {

    private final GeneralAccountingConfiguration configuration;

    public DocumentExportScriptParameters(GeneralAccountingConfiguration configuration) {
        this.configuration = configuration;
    }
}
