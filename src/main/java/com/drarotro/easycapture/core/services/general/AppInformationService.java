/*
 * Reads and saves the application information record of one host context through its DAO. It also
 * builds a JSON snapshot of the running server: the configured version, the Java runtime,
 * processors, uptime, heap figures and the names of the known contexts.
 */
package com.drarotro.easycapture.core.services.general;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.lang.management.ManagementFactory;
import java.util.Map;

import play.libs.Json;

public class AppInformationService implements IAppInformationService {

    private final AppInformationDAO appInformationDAO;
    private final OBContextManager contextManager;
    private final OBConfiguration configuration;

    @Inject
    public AppInformationService(@Assisted HostContext hostContext, AppInformationDAOFactory appInformationDAOFactory,
            OBContextManager contextManager, OBConfiguration configuration) {
        // Only the DAO is tied to the host context; the context manager and the configuration are
        // used as injected.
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
        // The id of the record already stored is copied onto the incoming one, so the save targets
        // that record's id. This step reads the stored record first, so one must already exist.
        appInformation.setId(appInformationDAO.getAppInformation().getId());
        return appInformationDAO.save(appInformation);
    }

    @Override
    public JsonNode getInfoServer() {
        Runtime runtime = Runtime.getRuntime();
        // The version falls back to "unknown" when application.version is not set. Uptime is the
        // JVM's uptime in milliseconds. The memory figures are heap sizes in bytes, and used is
        // total minus free: a total of 512 MB with 200 MB free gives 312 MB. The contexts entry
        // lists the name of each context the manager holds.
        return Json.toJson(Map.of("version", configuration.getString("application.version", "unknown"),
                "java", System.getProperty("java.vendor") + " " + System.getProperty("java.version"),
                "processors", runtime.availableProcessors(), "uptime", ManagementFactory.getRuntimeMXBean().getUptime(),
                "memory", Map.of("max", runtime.maxMemory(), "total", runtime.totalMemory(), "free", runtime.freeMemory(),
                        "used", runtime.totalMemory() - runtime.freeMemory()),
                "contexts", contextManager.getAllContext().stream().map(HostContext::getName).toList()));
    }
}
