/*
 * Contract for recording log entries, listing and counting them with one set of optional filters,
 * checking that stored logs are unaltered and linked, and purging logs past retention.
 */
package com.drarotro.easycapture.core.services.logs;

import com.drarotro.easycapture.core.model.logs.Log;

public interface ILogService {

    void sendAddLog(Log log);

    void sendAddLog(String messageKey, Log.ACTION action, Log.TOPIC topic, String targetID, String userLogin, Object... args);

    /** Empty filters match all; a bad topic, action or date raises IllegalArgumentException. */
    Iterable<Log> getLogs(String targetID, String topic, String action, String user, String startDate, String endDate, int limit, int page);

    /**
     * Takes the same filters as getLogs but no paging, so it gives the total that the pages of
     * getLogs are cut from.
     */
    long getNbLogs(String targetID, String topic, String action, String user, String startDate, String endDate);

    boolean checkLogNodeIntegrity(String logID);

    boolean checkTreeLogIntegrity();

    void sendPurgeLogService();
}
