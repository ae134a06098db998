package com.drarotro.easycapture.core.services.general;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.dao.general.AppInformationDAO;
import com.drarotro.easycapture.core.dao.general.AppInformationDAOFactory;
import com.drarotro.easycapture.core.model.general.AppInformation;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.lang.management.ManagementFactory;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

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
    public Map<String, Object> getInfoServer() {
        Runtime runtime = Runtime.getRuntime();
        Map<String, Object> memory = new LinkedHashMap<>();
        memory.put("max", runtime.maxMemory());
        memory.put("total", runtime.totalMemory());
        memory.put("free", runtime.freeMemory());
        memory.put("used", runtime.totalMemory() - runtime.freeMemory());

        Map<String, Object> info = new LinkedHashMap<>();
        info.put("version", configuration.getString("application.version", "unknown"));
        info.put("java", System.getProperty("java.vendor") + " " + System.getProperty("java.version"));
        info.put("jvm64", contextManager.isJvm64());
        info.put("memory", memory);
        info.put("processors", runtime.availableProcessors());
        info.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        info.put("contexts", contextManager.getAllContext().stream().map(HostContext::getName).collect(Collectors.toList()));
        return info;
    }
}
