package com.drarotro.easycapture.core.actors.context.input;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;

/** A DMS configuration was saved: the context's DMS inputs are registered again. */
public class DMSConfigChangedCommand implements OBCommand {

    private static final OBLogger LOGGER = new OBLogger(DMSConfigChangedCommand.class);

    private final HostContext hostContext;
    private final DMSConfig dmsConfig;

    public DMSConfigChangedCommand(HostContext hostContext, DMSConfig dmsConfig) {
        this.hostContext = hostContext;
        this.dmsConfig = dmsConfig;
    }

    @Override
    public void execute(CaptureEnvironment env) {
        LOGGER.info(hostContext, "DMS configuration " + dmsConfig.getName() + " changed");
        new RefreshInputCommand(hostContext).execute(env);
    }
}
