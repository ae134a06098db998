package com.drarotro.easycapture.core.services.logs;

import com.drarotro.easycapture.core.model.logs.Log;

public interface ILogService {

    /** Hands the log to the capture actor, which appends it to the chain. */
    void sendAddLog(Log log);

    /** Appends the log to the chain now; called on the capture actor's thread only. */
    void addLog(Log log);

    /** Empty filters match all; a bad topic, action or date raises IllegalArgumentException. */
    Iterable<Log> getLogs(String targetID, String topic, String action, String user, String startDate, String endDate, int limit, int page);

    long getNbLogs(String targetID, String topic, String action, String user, String startDate, String endDate);

    boolean checkLogNodeIntegrity(String logID);

    boolean checkTreeLogIntegrity();

    /** Removes the logs older than the configured retention. */
    void sendPurgeLogService();
}
