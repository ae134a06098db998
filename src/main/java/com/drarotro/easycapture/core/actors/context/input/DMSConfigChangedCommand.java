package com.drarotro.easycapture.core.actors.context.input;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;

/** A DMS configuration was saved: the context's DMS inputs are registered again. */
public class DMSConfigChangedCommand extends RefreshInputCommand {

    public DMSConfigChangedCommand(HostContext hostContext, DMSConfig dmsConfig) {
        super(hostContext);
    }
}
