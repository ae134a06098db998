/*
 * Pulls documents from the folders of a document management system into capture. For each DMS
 * configuration of the context, getNBDocumentsToAbsorb counts the non-folder items of each of its
 * input folders. absorb downloads each such item to a temporary file, hands the file to the direct
 * upload service, and then deletes the item on the DMS. Both methods list a folder through
 * documentsOf, and absorb relies on the configuration id that the counting step writes onto each
 * way.
 */
package com.drarotro.easycapture.core.services.input.dms;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.dao.bean.DMSConfigDAO;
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
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

import play.libs.Json;

public class DMSAbsorptionService implements IDMSAbsorptionService {

    private static final OBLogger LOGGER = new OBLogger(DMSAbsorptionService.class);

    private final HostContext hostContext;
    private final IDirectUploadAbsorptionServiceFactory absorptionServiceFactory;

    @Inject
    public DMSAbsorptionService(@Assisted HostContext hostContext, IDirectUploadAbsorptionServiceFactory absorptionServiceFactory) {
        this.hostContext = hostContext;
        this.absorptionServiceFactory = absorptionServiceFactory;
    }

    @Override
    public Map<DMSFolderInputWay, Integer> getNBDocumentsToAbsorb(String idBuyer) {
        // LinkedHashMap keeps the folders in the order the configurations and their input folders
        // were read.
        Map<DMSFolderInputWay, Integer> result = new LinkedHashMap<>();
        for (DMSConfig config : new DMSConfigDAO(hostContext).getAll()) {
            for (DMSFolderInputWay way : config.getInputFolders()) {
                // A null idBuyer takes every folder; otherwise only the folders whose buyer list
                // holds that id are counted.
                if (idBuyer == null || way.getBuyerIDs().contains(idBuyer)) {
                    // The configuration id is written onto the way so that absorb(way) can later
                    // load its DMS configuration with getByID.
                    way.setDmsConfigID(config.getIdString());
                    try {
                        result.put(way, documentsOf(DMSService.client(hostContext, config), way).size());
                    } catch (OBDMSException e) {
                        // An unreadable folder is logged and left out of the map, and the
                        // remaining folders are still counted.
                        LOGGER.error(hostContext, way.getFolderName() + " unreadable", e);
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
            // The client is rebuilt from the configuration id carried by the way, so the way must
            // have that id set, as getNBDocumentsToAbsorb does.
            DMSClient client = DMSService.client(hostContext, new DMSConfigDAO(hostContext).getByID(way.getDmsConfigID()));
            for (DMSItem item : documentsOf(client, way)) {
                String name = item.getName();
                // The temporary file is built from the item's base name and extension: "scan.pdf"
                // gives the name "scan" and the suffix ".pdf". processFile deletes this file
                // afterwards.
                File file = OBFileUtil.createFileInTempFolder(FilenameUtils.getBaseName(name), "." + FilenameUtils.getExtension(name));
                Files.write(file.toPath(), client.download("GET", "documents/" + item.getIDDMS() + "/content", null));
                absorptionServiceFactory.create(hostContext).processFile(file, way, name, false);
                // The DMS item is deleted only after processFile returns. A failure in download or
                // import therefore stops before this delete and leaves that item in the folder.
                client.send("DELETE", "items/" + item.getIDDMS(), null);
                done++;
            }
        } catch (OBDMSException | IOException e) {
            // The first OBDMSException or IOException ends the whole run, and the number of items
            // finished so far is logged and returned. A failure on the third item answers 2.
            LOGGER.error(hostContext, way.getFolderName() + ": stopped after " + done + " documents", e);
        }
        return done;
    }

    private static List<DMSItem> documentsOf(DMSClient client, DMSFolderInputWay way) throws OBDMSException {
        // Parses the folder listing as a DMSItem array and keeps the items that are not folders,
        // so subfolders are neither counted nor absorbed.
        return List.of(Json.fromJson(client.get("folders/" + way.getIdDMSFolder() + "/items"), DMSItem[].class)).stream().filter(i -> !i.isFolder())
                .collect(Collectors.toList());
    }
}
