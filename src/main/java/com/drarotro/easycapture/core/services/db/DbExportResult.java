package com.drarotro.easycapture.core.services.db;

import java.util.ArrayList;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

/** A database export request with its progress and outcome. */
public class DbExportResult {

    public enum STATE { RUNNING, DONE, ERROR }

    private final String exportFolder;
    private final boolean archiveLogs;
    private final boolean archiveBundles;
    private final boolean archiveDocs;
    private final GregorianCalendar docsDateTo;
    private final GregorianCalendar bundlesDateTo;
    private final String buyerID;
    private final List<String> files = new ArrayList<>();
    private volatile STATE state;
    private volatile int progress;
    private volatile String message;
    private volatile String exportPath;
    private volatile Date startDate;
    private volatile Date endDate;
    private volatile String userLogin;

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

    void start(String userLogin) {
        this.userLogin = userLogin;
        this.state = STATE.RUNNING;
        this.startDate = new Date();
    }

    void finish(STATE state, String message) {
        this.state = state;
        this.message = message;
        this.progress = state == STATE.DONE ? 100 : progress;
        this.endDate = new Date();
    }

    synchronized void addFile(String file, int progress) {
        files.add(file);
        this.progress = progress;
    }

    public boolean isRunning() { return state == STATE.RUNNING; }
    public String getExportFolder() { return exportFolder; }
    public boolean isArchiveLogs() { return archiveLogs; }
    public boolean isArchiveBundles() { return archiveBundles; }
    public boolean isArchiveDocs() { return archiveDocs; }
    public GregorianCalendar getDocsDateTo() { return docsDateTo; }
    public GregorianCalendar getBundlesDateTo() { return bundlesDateTo; }
    public String getBuyerID() { return buyerID; }
    public synchronized List<String> getFiles() { return new ArrayList<>(files); }
    public STATE getState() { return state; }
    public int getProgress() { return progress; }
    public String getMessage() { return message; }
    public String getExportPath() { return exportPath; }
    void setExportPath(String exportPath) { this.exportPath = exportPath; }
    public Date getStartDate() { return startDate; }
    public Date getEndDate() { return endDate; }
    public String getUserLogin() { return userLogin; }
}
