/*
 * Starts, or restarts under the DMS_INPUTS id, a repeating timer that imports waiting DMS
 * documents for all contexts. The timer itself only queues a NORMAL heavy task, which counts and
 * imports documents off the actor's thread.
 */
package com.drarotro.easycapture.core.actors.context.input;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionServiceFactory;

import java.time.Duration;

/** Every dms.input.period.minutes (default 5) the documents waiting in the DMS input folders of every context are imported. */
public class RefreshInputCommand implements OBCommand {

    private static final OBLogger LOGGER = new OBLogger(RefreshInputCommand.class);

    private final HostContext hostContext;

    public RefreshInputCommand(HostContext hostContext) {
        this.hostContext = hostContext;
    }

    @Override
    public void execute(CaptureEnvironment env) {
        // Only logs the folders of this command's context; the scheduled import below goes over
        // every context.
        new DMSConfigDAO(hostContext).getAll().forEach(c -> c.getInputFolders().forEach(w -> LOGGER.info(hostContext, "DMS input folder " + w.getFolderName())));
        // A value that is not a whole number makes parseLong throw; the capture actor logs the
        // error, and no timer is scheduled.
        Duration period = Duration.ofMinutes(Long.parseLong(env.get(OBConfiguration.class).getString("dms.input.period.minutes", "5")));
        IDMSAbsorptionServiceFactory factory = env.get(IDMSAbsorptionServiceFactory.class);
        env.scheduleRepeated(ScheduledID.DMS_INPUTS, period, period, () -> env.runHeavy(HeavyTaskPriority.NORMAL, () -> env.get(OBContextManager.class).getAllContext()
                .forEach(c -> factory.create(c).getNBDocumentsToAbsorb(null).forEach((way, n) -> {
                    // Only folders with documents waiting are absorbed, and a fresh service is
                    // created for each of them.
                    if (n > 0) {
                        factory.create(c).absorb(way);
                    }
                }))));
    }
}
