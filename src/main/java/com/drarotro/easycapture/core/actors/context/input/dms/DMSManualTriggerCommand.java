/*
 * Queues the import of one DMS input folder of one context on the heavy task pool and returns at
 * once, with no reply to the sender.
 */
package com.drarotro.easycapture.core.actors.context.input.dms;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;

/** Imports now the documents waiting in one DMS input folder. */
public class DMSManualTriggerCommand implements OBCommand {

    private final HostContext hostContext;
    private final DMSFolderInputWay inputWay;

    public DMSManualTriggerCommand(HostContext hostContext, DMSFolderInputWay inputWay) {
        this.hostContext = hostContext;
        this.inputWay = inputWay;
    }

    @Override
    public void execute(CaptureEnvironment env) {
        IDMSAbsorptionServiceFactory factory = env.get(IDMSAbsorptionServiceFactory.class);
        // Uses NORMAL priority, like the timed import, so it waits behind any queued HIGH task
        // such as a reinterpretation.
        env.runHeavy(HeavyTaskPriority.NORMAL, () -> factory.create(hostContext).absorb(inputWay));
    }
}
