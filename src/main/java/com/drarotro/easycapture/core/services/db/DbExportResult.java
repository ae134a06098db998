/*
 * Tracks one database export. The request options are final, while state, progress, message, paths
 * and dates are volatile so a reader of the status sees the worker's writes.
 */
package com.drarotro.easycapture.core.services.db;

import java.util.Date;
import java.util.GregorianCalendar;

public class DbExportResult {

    public enum STATE { RUNNING, DONE, ERROR }

    public final String exportFolder;
    public final boolean archiveLogs, archiveBundles, archiveDocs;
    public final GregorianCalendar docsDateTo, bundlesDateTo;
    public final String buyerID;
    public volatile STATE state;
    public volatile int progress;
    public volatile String message, exportPath, userLogin;
    public volatile Date startDate, endDate;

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
        // Only success forces progress to 100; an error keeps the last value reached, such as 45.
        this.progress = state == STATE.DONE ? 100 : progress;
        this.message = message;
        this.endDate = new Date();
        // state is written last, so a reader that sees a finished state also sees the message and
        // end date written before it.
        this.state = state;
    }

    public boolean isRunning() { return state == STATE.RUNNING; }
}
