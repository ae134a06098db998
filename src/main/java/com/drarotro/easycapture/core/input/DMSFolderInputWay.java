package com.drarotro.easycapture.core.input;

/** A folder of a DMS whose documents are absorbed into capture for its buyers (kept in DMSConfig.inputFolders). */
public class DMSFolderInputWay extends InputWay {

    private String dmsConfigID;
    private String idDMSFolder;
    private String folderName;

    public String getDmsConfigID() { return dmsConfigID; }
    public void setDmsConfigID(String dmsConfigID) { this.dmsConfigID = dmsConfigID; }
    public String getIdDMSFolder() { return idDMSFolder; }
    public void setIdDMSFolder(String idDMSFolder) { this.idDMSFolder = idDMSFolder; }
    public String getFolderName() { return folderName; }
    public void setFolderName(String folderName) { this.folderName = folderName; }
}
