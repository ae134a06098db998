/*
 * Runs a database export in the background and can archive old data. sendExportDB registers the
 * export for its host context under a lock, refusing while one is still RUNNING, then asks the
 * capture actor to run exportDB as a heavy task. exportDB dumps every collection to JSON files in
 * a timestamped folder, deletes logs, source files with their page images, and documents as the
 * options ask, and marks the result DONE or ERROR. getDbExportResult returns the context's latest
 * export, running or finished.
 */
package com.drarotro.easycapture.core.services.db;

import akka.actor.typed.ActorRef;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Map;
import java.util.WeakHashMap;

import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

public class DbService implements IDbService {

    private static final OBLogger logger = new OBLogger(DbService.class);
    /**
     * Extended JSON keeps BSON types such as ObjectId and dates distinguishable in the dump.
     */
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();
    /**
     * Shared by every service instance and holds one latest export per context; weak keys let the
     * entry of an unreachable context be dropped.
     */
    private static final Map<HostContext, DbExportResult> EXPORTS = Collections.synchronizedMap(new WeakHashMap<>());

    private final HostContext hostContext;
    private final ActorRef<OBCommand> captureActor;
    private final ILogServiceFactory logServiceFactory;
    private final DocumentImageDaoFactory documentImageDaoFactory;

    @Inject
    public DbService(@Assisted HostContext hostContext, ActorRef<OBCommand> captureActor, ILogServiceFactory logServiceFactory,
            DocumentImageDaoFactory documentImageDaoFactory) {
        this.hostContext = hostContext;
        this.captureActor = captureActor;
        this.logServiceFactory = logServiceFactory;
        this.documentImageDaoFactory = documentImageDaoFactory;
    }

    @Override
    public void sendExportDB(DbExportResult export, OBUser user) throws OBAlreadyProcessingException {
        // Locking on the map makes the check and the put one step, so two concurrent requests
        // cannot both start an export.
        synchronized (EXPORTS) {
            DbExportResult current = EXPORTS.get(hostContext);
            if (current != null && current.isRunning()) {
                throw new OBAlreadyProcessingException("A database export is already running since " + current.startDate);
            }
            // A null user is accepted, and the login is then null.
            export.userLogin = user != null ? user.getLogin() : null;
            export.startDate = new Date();
            // The export is RUNNING before the actor is told, so a second request that arrives
            // before the task starts is already refused.
            export.state = DbExportResult.STATE.RUNNING;
            EXPORTS.put(hostContext, export);
        }
        // tell returns at once, and the outcome is visible only through the result object.
        captureActor.tell(env -> env.runHeavy(HeavyTaskPriority.NORMAL, () -> exportDB(export)));
    }

    /**
     * Returns null until an export has been started for this context.
     */
    @Override
    public DbExportResult getDbExportResult() {
        return EXPORTS.get(hostContext);
    }

    private void exportDB(DbExportResult export) {
        try {
            // A null folder makes isBlank throw NullPointerException, which the catch also turns
            // into ERROR.
            if (export.exportFolder.isBlank()) {
                throw new IllegalArgumentException("No export folder given");
            }
            var database = hostContext.getDatabase();
            var logs = database.getCollection("logs");
            var documents = database.getCollection("documents");
            // The newest log sequence is read before the dump, so archiving later removes only
            // logs up to that point, not logs written during the export.
            var lastLog = logs.find().sort(Sorts.descending("sequence")).first();
            // The start time is formatted yyyyMMdd-HHmmss-SSS, so the milliseconds keep apart two
            // exports started in the same second.
            Path folder = Files.createDirectories(Path.of(export.exportFolder,
                    hostContext.getName() + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(export.startDate)));
            export.exportPath = folder.toAbsolutePath().toString();
            // Every collection is dumped, including the ones the archive steps clear afterwards.
            var names = database.listCollectionNames().into(new ArrayList<>());
            for (int i = 0; i < names.size(); i++) {
                // Files.write puts each document on its own line, followed by a line separator.
                Files.write(folder.resolve(names.get(i) + ".json"), database.getCollection(names.get(i)).find().map(document -> document.toJson(JSON)));
                // The dump covers 0 to 90 percent; with 4 collections, progress goes 22, 45, 67,
                // 90 because integer division truncates.
                export.progress = (i + 1) * 90 / names.size();
            }

            // A buyer id that is not a valid ObjectId means no buyer filter, so archiving then
            // covers all buyers.
            var ofBuyer = ObjectId.isValid(export.buyerID) ? Filters.eq("buyer._id", new ObjectId(export.buyerID)) : null;
            if (export.archiveLogs && lastLog != null) {
                // Log archiving ignores both the buyer and the dates: it removes every log up to
                // the last sequence seen before the dump.
                logs.deleteMany(Filters.lte("sequence", lastLog.get("sequence")));
            }
            if (export.archiveBundles) {
                // the source files uploaded up to the date (of the buyer's documents when a buyer is given) with their page images
                var filter = Filters.lte("uploadDate", archiveLimit(export.bundlesDateTo, export));
                if (ofBuyer != null) {
                    // The documents' file ids are read as strings and converted to ObjectIds; an
                    // invalid one becomes null in the in list.
                    filter = Filters.and(filter, Filters.in("_id", documents.distinct("fileId", ofBuyer, String.class)
                            .map(id -> ObjectId.isValid(id) ? new ObjectId(id) : null).into(new ArrayList<>())));
                }
                var sources = hostContext.getBucket("sources");
                // Collecting into a list first completes the query before any file is deleted from
                // the bucket.
                for (var file : sources.find(filter).into(new ArrayList<>())) {
                    sources.delete(file.getObjectId());
                    // The page images of each file are deleted under its hex id, after the file
                    // itself.
                    documentImageDaoFactory.create(hostContext).deleteAll(file.getObjectId().toHexString());
                }
            }
            if (export.archiveDocs) {
                // Documents are filtered on creation while bundles use uploadDate, each with its
                // own date limit.
                var filter = Filters.lte("creation", archiveLimit(export.docsDateTo, export));
                documents.deleteMany(ofBuyer == null ? filter : Filters.and(filter, ofBuyer));
            }
            // Logged only when every earlier step succeeded.
            logServiceFactory.create(hostContext).sendAddLog("log.message.database.export", Log.ACTION.EXPORT, Log.TOPIC.DATABASE, "",
                    export.userLogin, export.exportPath);
            export.finish(DbExportResult.STATE.DONE, null);
        } catch (IOException | RuntimeException e) {
            logger.error(hostContext, "Database export failed", e);
            export.finish(DbExportResult.STATE.ERROR, e.getMessage());
        }
    }

    /** Archived records are those created up to the given date and at most at the export's start. */
    private static Date archiveLimit(GregorianCalendar dateTo, DbExportResult export) {
        // Example: with a start at noon, a dateTo on the next day gives noon, while a dateTo on
        // the day before is kept as is.
        return dateTo == null || dateTo.getTime().after(export.startDate) ? export.startDate : dateTo.getTime();
    }
}
