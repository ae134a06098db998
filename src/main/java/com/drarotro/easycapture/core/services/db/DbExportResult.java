package com.drarotro.easycapture.core.services.db;

import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A database export request with its progress and outcome, shown as JSON. */
public class DbExportResult {

    public enum STATE { RUNNING, DONE, ERROR }

    public final String exportFolder;
    public final boolean archiveLogs, archiveBundles, archiveDocs;
    public final GregorianCalendar docsDateTo, bundlesDateTo;
    public final String buyerID;
    public final List<String> files = new CopyOnWriteArrayList<>();
    volatile STATE state;
    volatile int progress;
    volatile String message, exportPath, userLogin;
    volatile Date startDate, endDate;

    public DbExportResult(String exportFolder, boolean archiveLogs, boolean archiveBundles, boolean archiveDocs,
            GregorianCalendar docsDateTo, GregorianCalendar bundlesDateTo, String buyerID) {
        this.exportFolder = exportFolder;
        this.archiveLogs = archiveLogs;
        this.archiveBundles = archiveBundles;
        this.archiveDocs = archiveDocs;
        this.docsDateTo = docsDateTo;
        this.bundlesDateTo = bundlesDateTo;
        this.buyerID = buyerID;
    }

    void finish(STATE state, String message) {
        this.progress = state == STATE.DONE ? 100 : progress;
        this.message = message;
        this.endDate = new Date();
        this.state = state;
    }

    public boolean isRunning() { return state == STATE.RUNNING; }
    public STATE getState() { return state; }
    public int getProgress() { return progress; }
    public String getMessage() { return message; }
    public String getExportPath() { return exportPath; }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
    public String getUserLogin() { return userLogin; }
}
