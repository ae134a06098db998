/*
 * Keeps logs in the host's "logs" Mongo collection as a hash chain. Each appended log gets the
 * next sequence number, the hash of the log before it and its own computed hash. Appends are
 * queued on the capture actor, while reads run directly and share one Bson filter builder, so
 * getLogs and getNbLogs always agree. The integrity checks recompute each hash and compare it with
 * the stored link, and the purge deletes by date using the host's retention setting.
 */
package com.drarotro.easycapture.core.services.logs;

import akka.actor.typed.ActorRef;

import com.drarotro.common.utils.DataUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.dao.mongoDAO.MongoDAO;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.function.Function;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

public class LogService implements ILogService {

    /**
     * Newest first. Both the append, to find the current last log, and getLogs, for result order,
     * rely on this sort.
     */
    private static final Bson LAST_FIRST = Sorts.descending("sequence");

    private final HostContext hostContext;
    private final ActorRef<OBCommand> captureActor;
    private final IMessagesI18nFactory messagesI18nFactory;
    private final MongoDAO<Log> logDAO;

    @Inject
    public LogService(@Assisted HostContext hostContext, ActorRef<OBCommand> captureActor, IMessagesI18nFactory messagesI18nFactory) {
        this.hostContext = hostContext;
        this.captureActor = captureActor;
        this.messagesI18nFactory = messagesI18nFactory;
        // One DAO over the "logs" collection for this host, created once and reused by every
        // method.
        this.logDAO = new MongoDAO<>(hostContext, "logs", Log.class) { };
    }

    @Override
    public void sendAddLog(Log log) {
        // run by the capture actor so that appends never interleave
        captureActor.tell(env -> {
            // The read of the last log and the save run inside the same actor message. The very
            // first log gets sequence 1 and no previous hash; if the last log has sequence 41, the
            // new one gets 42 and that log's hash.
            var last = logDAO.getAll().sort(LAST_FIRST).first();
            // A fresh id each time means the given Log object is changed in place and always saved
            // as a new document.
            log.setId(new ObjectId());
            log.setSequence(last == null ? 1 : last.getSequence() + 1);
            log.setPreviousHash(last == null ? null : last.getHash());
            // Taken after id, sequence and previousHash are set, so whatever computeHash reads is
            // already final.
            log.setHash(log.computeHash());
            logDAO.save(log);
        });
    }

    @Override
    public void sendAddLog(String messageKey, Log.ACTION action, Log.TOPIC topic, String targetID, String userLogin, Object... args) {
        // The message key and args are turned into text with this host's messages before the log
        // is queued.
        sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage(messageKey, args), action, topic, targetID, userLogin));
    }

    @Override
    public Iterable<Log> getLogs(String targetID, String topic, String action, String user, String startDate, String endDate, int limit, int page) {
        // Paging example: with limit 20 and page 3, 60 logs are skipped and 20 returned. A
        // negative page counts as 0, and a limit of 0 or less gives no skip and limit(0), which
        // the Mongo driver treats as no limit.
        return logDAO.find(filter(targetID, topic, action, user, startDate, endDate)).sort(LAST_FIRST)
                .skip(limit > 0 ? Math.max(page, 0) * limit : 0).limit(Math.max(limit, 0));
    }

    @Override
    public long getNbLogs(String targetID, String topic, String action, String user, String startDate, String endDate) {
        return logDAO.count(filter(targetID, topic, action, user, startDate, endDate));
    }

    @Override
    public boolean checkLogNodeIntegrity(String logID) {
        // An unknown id is an error rather than a false result, so callers can tell a missing log
        // from a broken one.
        var log = logDAO.getById(logID);
        if (log == null) {
            throw new IllegalArgumentException("Unknown log: " + logID);
        }
        // The predecessor is the kept log with the highest sequence below this one. For the oldest
        // kept log none is found, and only its own hash is checked.
        return isIntact(log, logDAO.find(Filters.lt("sequence", log.getSequence())).sort(LAST_FIRST).first());
    }

    @Override
    public boolean checkTreeLogIntegrity() {
        Log previous = null;
        // Walks the chain oldest first and stops at the first broken log. An empty collection
        // counts as intact.
        for (Log log : logDAO.getAll().sort(Sorts.ascending("sequence"))) {
            if (!isIntact(log, previous)) {
                return false;
            }
            previous = log;
        }
        return true;
    }

    @Override
    public void sendPurgeLogService() {
        int days = hostContext.getHostConfiguration().getLogRetentionInDays();
        // A retention of 0 or less turns purging off.
        if (days > 0) {
            // For 30 days the cutoff is now minus 2,592,000,000 ms. The long literal keeps the
            // product from overflowing int, which would happen from 25 days on.
            logDAO.deleteMany(Filters.lt("date", new Date(System.currentTimeMillis() - days * 86_400_000L)));
        }
    }

    /** The content matches its hash and links to the previous log (none to check for the oldest kept log). */
    private static boolean isIntact(Log log, Log previous) {
        return log.computeHash().equals(log.getHash()) && (previous == null || Objects.equals(previous.getHash(), log.getPreviousHash()));
    }

    /**
     * Each non-blank argument adds one condition and all of them are ANDed. With none, the empty
     * Document matches every log.
     */
    private static Bson filter(String targetID, String topic, String action, String user, String startDate, String endDate) {
        var filters = new ArrayList<Bson>();
        add(filters, targetID, v -> Filters.eq("targetID", v));
        // The topic is upper-cased and checked with valueOf, so "open" matches OPEN and an unknown
        // name raises IllegalArgumentException.
        add(filters, topic, v -> Filters.eq("topic", Log.TOPIC.valueOf(v.toUpperCase(Locale.ROOT)).name()));
        add(filters, action, v -> Filters.eq("action", Log.ACTION.valueOf(v.toUpperCase(Locale.ROOT)).name()));
        add(filters, user, v -> Filters.eq("userLogin", v));
        // The start is inclusive (gte) and is not shifted; only the end is moved, in parseDate.
        add(filters, startDate, v -> Filters.gte("date", parseDate(v, false)));
        add(filters, endDate, v -> Filters.lt("date", parseDate(v, true)));
        return filters.isEmpty() ? new Document() : Filters.and(filters);
    }

    private static void add(List<Bson> filters, String value, Function<String, Bson> filter) {
        // Null and blank values mean no condition, not a match on an empty value.
        if (value != null && !value.isBlank()) {
            filters.add(filter.apply(value));
        }
    }

    /** An end given as a day (yyyy-MM-dd) includes the whole day; any other end includes its own instant. */
    private static Date parseDate(String value, boolean end) {
        try {
            var calendar = DataUtil.parseJsonDateParameter(value.trim());
            if (end) {
                // An end day D becomes "date before the start of D plus one day". An end with a
                // time gets one millisecond added, so lt still takes in that exact instant.
                calendar.add(value.trim().matches("\\d{4}-\\d{2}-\\d{2}") ? Calendar.DAY_OF_MONTH : Calendar.MILLISECOND, 1);
            }
            return calendar.getTime();
        } catch (ParseException e) {
            // Parse errors become IllegalArgumentException, the same kind raised for a bad topic
            // or action.
            throw new IllegalArgumentException("Invalid date: " + value, e);
        }
    }
}
