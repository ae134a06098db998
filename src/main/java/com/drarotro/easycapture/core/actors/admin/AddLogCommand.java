package com.drarotro.easycapture.core.actors.admin;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;

/** Appends a log to its context's chain; run by the capture actor so that appends never interleave. */
public class AddLogCommand implements OBCommand {

    private final HostContext hostContext;
    private final Log log;

    public AddLogCommand(HostContext hostContext, Log log) {
        this.hostContext = hostContext;
        this.log = log;
    }

    @Override
    public void execute(CaptureEnvironment env) {
        env.get(ILogServiceFactory.class).create(hostContext).addLog(log);
    }
}
