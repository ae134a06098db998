package com.drarotro.easycapture.core.services.general;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.lang.management.ManagementFactory;

import play.libs.Json;

public class AppInformationService implements IAppInformationService {

    private final AppInformationDAO appInformationDAO;
    private final OBContextManager contextManager;
    private final OBConfiguration configuration;

    @Inject
    public AppInformationService(@Assisted HostContext hostContext, AppInformationDAOFactory appInformationDAOFactory,
            OBContextManager contextManager, OBConfiguration configuration) {
        this.appInformationDAO = appInformationDAOFactory.create(hostContext);
        this.contextManager = contextManager;
        this.configuration = configuration;
    }

    @Override
    public AppInformation getAppInformation() {
        return appInformationDAO.getAppInformation();
    }

    @Override
    public AppInformation save(AppInformation appInformation) {
        appInformation.setId(appInformationDAO.getAppInformation().getId());
        return appInformationDAO.save(appInformation);
    }

    @Override
    public JsonNode getInfoServer() {
        Runtime runtime = Runtime.getRuntime();
        ObjectNode info = Json.newObject().put("version", configuration.getString("application.version", "unknown"))
                .put("java", System.getProperty("java.vendor") + " " + System.getProperty("java.version")).put("jvm64", contextManager.isJvm64())
                .put("processors", runtime.availableProcessors()).put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        info.putObject("memory").put("max", runtime.maxMemory()).put("total", runtime.totalMemory()).put("free", runtime.freeMemory())
                .put("used", runtime.totalMemory() - runtime.freeMemory());
        contextManager.getAllContext().forEach(context -> info.withArray("contexts").add(context.getName()));
        return info;
    }
}
