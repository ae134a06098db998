package com.drarotro.easycapture.core.services.input.dms;

import com.drarotro.easycapture.core.input.DMSFolderInputWay;

import java.util.Map;

public interface IDMSAbsorptionService {

    /** The number of documents waiting in each DMS input folder of the buyer (of every buyer for a null id). */
    Map<DMSFolderInputWay, Integer> getNBDocumentsToAbsorb(String idBuyer);

    /** Imports the documents of the DMS folder into capture, each then removed from the folder; answers how many. */
    int absorb(DMSFolderInputWay inputWay);
}
