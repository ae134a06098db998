package com.drarotro.easycapture.core.services.db;

import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.users.OBUser;

public interface IDbService {

    /** In the background; OBAlreadyProcessingException while another export of the context runs. */
    void sendExportDB(DbExportResult export, OBUser user) throws OBAlreadyProcessingException;

    DbExportResult getDbExportResult();
}
