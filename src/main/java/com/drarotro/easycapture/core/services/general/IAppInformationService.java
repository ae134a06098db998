package com.drarotro.easycapture.core.services.general;

import com.drarotro.easycapture.core.model.general.AppInformation;

import java.util.Map;

public interface IAppInformationService {

    AppInformation getAppInformation();

    /** Replaces the context's stored application information. */
    AppInformation save(AppInformation appInformation);

    /** Version, Java runtime, memory, processors, uptime and served contexts. */
    Map<String, Object> getInfoServer();
}
