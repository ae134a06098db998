/*
 * Output connector adding one folder path to the shared matching rules.
 */
package com.drarotro.easycapture.core.model.connectors.output;

public class FolderConnector extends OutputConnector {

    private String folder;

    public String getFolder() { return folder; }
    public void setFolder(String p) { folder = p; }
}
