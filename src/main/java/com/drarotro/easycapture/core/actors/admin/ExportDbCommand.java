package com.drarotro.easycapture.core.actors.admin;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.services.db.DbExportResult;
import com.drarotro.easycapture.core.services.db.IDBServiceFactory;

/** Runs a database export as a heavy task. */
public class ExportDbCommand implements OBCommand {

    private final HostContext hostContext;
    private final DbExportResult export;

    public ExportDbCommand(HostContext hostContext, DbExportResult export) {
        this.hostContext = hostContext;
        this.export = export;
    }

    @Override
    public void execute(CaptureEnvironment env) {
        IDBServiceFactory factory = env.get(IDBServiceFactory.class);
        env.runHeavy(HeavyTaskPriority.NORMAL, () -> factory.create(hostContext).exportDB(export));
    }
}
