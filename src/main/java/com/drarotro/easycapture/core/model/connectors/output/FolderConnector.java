package com.drarotro.easycapture.core.model.connectors.output;

/** Writes the document's PDF and its indexes (JSON) into a folder of the server. */
public class FolderConnector extends OutputConnector {

    private String folder;

    public String getFolder() { return folder; }
    public void setFolder(String p) { folder = p; }
}
