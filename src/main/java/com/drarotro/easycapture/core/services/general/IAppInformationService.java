/*
 * Declares how the application information is read and saved, and how a JSON snapshot of the
 * running server is obtained.
 */
package com.drarotro.easycapture.core.services.general;

import com.drarotro.easycapture.core.model.general.AppInformation;
import com.fasterxml.jackson.databind.JsonNode;

public interface IAppInformationService {

    AppInformation getAppInformation();

    AppInformation save(AppInformation appInformation);

    JsonNode getInfoServer();
}
