/*
 * Mutable settings bean for one host context, with a getter and setter per field. HostContext
 * reads the first document of its hostConfiguration collection into it, or uses a new instance
 * when none is stored.
 */
package com.drarotro.easycapture.context.configuration;

import com.drarotro.easycapture.core.dao.mongoDAO.OBRecordableObject;

/**
 * Settings of one host context, stored in its database.
 */
public class HostConfiguration extends OBRecordableObject {

    /**
     * These initial values are what a new HostConfiguration holds, so they are the settings
     * HostContext uses when its database stores none; for example, a 60-minute client timeout.
     */
    private int clientRegisteredTimeoutInMinutes = 60;
    private ApplicationMode applicationMode = ApplicationMode.VIDEOCODAGE;
    private int pdfToImageTiffDpi = 150;
    private int trashRetentionInDays = 30;
    private int logRetentionInDays = 365;

    public int getClientRegisteredTimeoutInMinutes() {
        return clientRegisteredTimeoutInMinutes;
    }

    public void setClientRegisteredTimeoutInMinutes(int clientRegisteredTimeoutInMinutes) {
        this.clientRegisteredTimeoutInMinutes = clientRegisteredTimeoutInMinutes;
    }

    public ApplicationMode getApplicationMode() {
        return applicationMode;
    }

    public void setApplicationMode(ApplicationMode applicationMode) {
        this.applicationMode = applicationMode;
    }

    public int getPdfToImageTiffDpi() {
        return pdfToImageTiffDpi;
    }

    public void setPdfToImageTiffDpi(int pdfToImageTiffDpi) {
        this.pdfToImageTiffDpi = pdfToImageTiffDpi;
    }

    public int getTrashRetentionInDays() {
        return trashRetentionInDays;
    }

    public void setTrashRetentionInDays(int trashRetentionInDays) {
        this.trashRetentionInDays = trashRetentionInDays;
    }

    public int getLogRetentionInDays() {
        return logRetentionInDays;
    }

    public void setLogRetentionInDays(int logRetentionInDays) {
        this.logRetentionInDays = logRetentionInDays;
    }
}
