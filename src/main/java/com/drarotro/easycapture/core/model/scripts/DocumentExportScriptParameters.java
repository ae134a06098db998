/*
 * Carries one final accounting configuration, which is serialized through the field detection
 * inherited from ScriptParameters.
 */
package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.accounting.configuration.GeneralAccountingConfiguration;

public class DocumentExportScriptParameters extends ScriptParameters {

    private final GeneralAccountingConfiguration configuration;

    public DocumentExportScriptParameters(GeneralAccountingConfiguration configuration) {
        this.configuration = configuration;
    }
}
