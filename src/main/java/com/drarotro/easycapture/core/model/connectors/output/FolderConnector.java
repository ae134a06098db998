package com.drarotro.easycapture.core.model.connectors.output;

import java.util.List;

/** Writes the document's PDF and its indexes (JSON) into a folder of the server. */
public class FolderConnector extends OutputConnector {

    private String folder;

    public FolderConnector() {
    }

    public FolderConnector(String pName, boolean pEnabled, int pOrder, List<String> pBuyers, String pDocumentType, OutputTrigger pTrigger,
            List<String> pExportedIndexes, String pFolder) {
        super(pName, pEnabled, pOrder, pBuyers, pDocumentType, pTrigger, pExportedIndexes);
        folder = pFolder;
    }

    public String getFolder() { return folder; }
    public void setFolder(String p) { folder = p; }
}
