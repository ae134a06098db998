/*
 * Gives access to the single application information record in "appInformation".
 */
package com.drarotro.easycapture.core.dao.general;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

public class AppInformationDAO extends MongoDAO<AppInformation> {

    @Inject
    public AppInformationDAO(@Assisted HostContext hostContext) {
        super(hostContext, "appInformation", AppInformation.class);
    }

    public AppInformation getAppInformation() {
        // Takes the first stored document. When the collection is empty, a default AppInformation
        // is inserted and returned, so the result is never null.
        AppInformation appInformation = getAll().first();
        return appInformation != null ? appInformation : save(new AppInformation());
    }
}
