package com.drarotro.easycapture.core.services.input.dms;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAOFactory;
import com.drarotro.easycapture.core.input.DMSFolderInputWay;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.services.dms.DMSClient;
import com.drarotro.easycapture.core.services.dms.DMSService;
import com.drarotro.easycapture.core.services.dms.OBDMSException;
import com.drarotro.easycapture.core.services.input.manual.IDirectUploadAbsorptionServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;

public class DMSAbsorptionService implements IDMSAbsorptionService {

    private static final OBLogger LOGGER = new OBLogger(DMSAbsorptionService.class);

    private final HostContext hostContext;
    private final DMSConfigDAO dmsConfigDAO;
    private final IDirectUploadAbsorptionServiceFactory absorptionServiceFactory;

    @Inject
    public DMSAbsorptionService(@Assisted HostContext hostContext, DMSConfigDAOFactory dmsConfigDAOFactory,
            IDirectUploadAbsorptionServiceFactory absorptionServiceFactory) {
        this.hostContext = hostContext;
        this.dmsConfigDAO = dmsConfigDAOFactory.create(hostContext);
        this.absorptionServiceFactory = absorptionServiceFactory;
    }

    @Override
    public Map<DMSFolderInputWay, Integer> getNBDocumentsToAbsorb(String idBuyer) {
        Map<DMSFolderInputWay, Integer> result = new LinkedHashMap<>();
        for (DMSConfig config : dmsConfigDAO.getAll()) {
            for (DMSFolderInputWay way : config.getInputFolders()) {
                if (idBuyer == null || way.getBuyerIDs().contains(idBuyer)) {
                    way.setDmsConfigID(config.getIdString());
                    try {
                        result.put(way, documentsOf(DMSService.client(hostContext, config), way).size());
                    } catch (OBDMSException e) {
                        LOGGER.error(hostContext, "DMS input folder " + way.getFolderName() + " unreadable", e);
                    }
                }
            }
        }
        return result;
    }

    @Override
    public int absorb(DMSFolderInputWay way) {
        int done = 0;
        try {
            DMSClient client = DMSService.client(hostContext, dmsConfigDAO.getByID(way.getDmsConfigID()));
            for (DMSItem item : documentsOf(client, way)) {
                File file = OBFileUtil.createFileInTempFolder(FilenameUtils.getBaseName(item.getName()), "." + FilenameUtils.getExtension(item.getName()));
                Files.write(file.toPath(), client.download("documents/" + item.getIDDMS() + "/content"));
                absorptionServiceFactory.create(hostContext).processFile(file, way, item.getName(), false);
                client.send("DELETE", "items/" + item.getIDDMS(), null);
                done++;
            }
        } catch (OBDMSException | IOException e) {
            LOGGER.error(hostContext, "Absorption of DMS folder " + way.getFolderName() + " stopped after " + done + " documents", e);
        }
        return done;
    }

    private static List<DMSItem> documentsOf(DMSClient client, DMSFolderInputWay way) throws OBDMSException {
        List<DMSItem> items = client.list("folders/" + way.getIdDMSFolder() + "/items", DMSItem.class);
        items.removeIf(DMSItem::isFolder);
        return items;
    }
}
