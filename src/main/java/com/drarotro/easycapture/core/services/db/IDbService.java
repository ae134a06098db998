package com.drarotro.easycapture.core.services.db;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface IDbService {

    /** Runs the export in the background; refused while another export of the context runs. */
    void sendExportDB(DbExportResult export, OBUser user) throws OBAlreadyProcessingException;

    /** The running or last export of the context, null when none ran since start. */
    DbExportResult getDbExportResult();
}
