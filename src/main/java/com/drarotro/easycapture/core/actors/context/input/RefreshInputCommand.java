package com.drarotro.easycapture.core.actors.context.input;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.services.input.dms.IDMSAbsorptionService;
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
        env.get(DMSConfigDAOFactory.class).create(hostContext).getAll().forEach(config -> config.getInputFolders()
                .forEach(way -> LOGGER.info(hostContext, "DMS input folder registered: " + config.getName() + " / " + way.getFolderName())));
        Duration period = Duration.ofMinutes(Long.parseLong(env.get(OBConfiguration.class).getString("dms.input.period.minutes", "5")));
        OBContextManager contextManager = env.get(OBContextManager.class);
        IDMSAbsorptionServiceFactory factory = env.get(IDMSAbsorptionServiceFactory.class);
        env.scheduleRepeated(ScheduledID.DMS_INPUTS, period, period, () -> env.runHeavy(HeavyTaskPriority.NORMAL, () -> contextManager.getAllContext().forEach(c -> {
            IDMSAbsorptionService service = factory.create(c);
            service.getNBDocumentsToAbsorb(null).forEach((way, n) -> {
                if (n > 0) {
                    service.absorb(way);
                }
            });
        })));
    }
}
