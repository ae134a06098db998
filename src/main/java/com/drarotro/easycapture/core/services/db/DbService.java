package com.drarotro.easycapture.core.services.db;

import akka.actor.typed.ActorRef;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.admin.ExportDbCommand;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDao;
import com.drarotro.easycapture.core.dao.bean.DocumentImageDaoFactory;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.logs.Log;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;
import com.drarotro.easycapture.core.services.translation.IMessagesI18nFactory;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;
import com.mongodb.client.MongoDatabase;
import com.mongodb.client.gridfs.GridFSBucket;
import com.mongodb.client.gridfs.model.GridFSFile;
import com.mongodb.client.model.Filters;
import com.mongodb.client.model.Sorts;

import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.bson.Document;
import org.bson.conversions.Bson;
import org.bson.json.JsonMode;
import org.bson.json.JsonWriterSettings;
import org.bson.types.ObjectId;

public class DbService implements IDbService {

    private static final String LOGS = "logs";
    private static final String DOCUMENTS = "documents";

    private static final OBLogger logger = new OBLogger(DbService.class);
    private static final JsonWriterSettings JSON = JsonWriterSettings.builder().outputMode(JsonMode.EXTENDED).build();
    /** The running or last export of each context of this process. */
    private static final Map<HostContext, DbExportResult> EXPORTS = Collections.synchronizedMap(new WeakHashMap<>());

    private final HostContext hostContext;
    private final ActorRef<OBCommand> captureActor;
    private final ILogServiceFactory logServiceFactory;
    private final IMessagesI18nFactory messagesI18nFactory;
    private final DocumentImageDao documentImageDao;

    @Inject
    public DbService(@Assisted HostContext hostContext, ActorRef<OBCommand> captureActor, ILogServiceFactory logServiceFactory,
            IMessagesI18nFactory messagesI18nFactory, DocumentImageDaoFactory documentImageDaoFactory) {
        this.hostContext = hostContext;
        this.captureActor = captureActor;
        this.logServiceFactory = logServiceFactory;
        this.messagesI18nFactory = messagesI18nFactory;
        this.documentImageDao = documentImageDaoFactory.create(hostContext);
    }

    @Override
    public void sendExportDB(DbExportResult export, OBUser user) throws OBAlreadyProcessingException {
        synchronized (EXPORTS) {
            DbExportResult current = EXPORTS.get(hostContext);
            if (current != null && current.isRunning()) {
                throw new OBAlreadyProcessingException("A database export is already running since " + current.getStartDate());
            }
            export.start(user != null ? user.getLogin() : null);
            EXPORTS.put(hostContext, export);
        }
        captureActor.tell(new ExportDbCommand(hostContext, export));
    }

    @Override
    public DbExportResult getDbExportResult() {
        return EXPORTS.get(hostContext);
    }

    @Override
    public void exportDB(DbExportResult export) {
        try {
            if (export.getExportFolder() == null || export.getExportFolder().isBlank()) {
                throw new IllegalArgumentException("No export folder given");
            }
            MongoDatabase database = hostContext.getDatabase();
            Document lastLog = database.getCollection(LOGS).find().sort(Sorts.descending("sequence")).first();
            Path folder = Paths.get(export.getExportFolder(), hostContext.getName() + "-" + new SimpleDateFormat("yyyyMMdd-HHmmss-SSS").format(export.getStartDate()));
            Files.createDirectories(folder);
            export.setExportPath(folder.toAbsolutePath().toString());

            List<String> names = database.listCollectionNames().into(new ArrayList<>());
            Collections.sort(names);
            for (int i = 0; i < names.size(); i++) {
                Path file = folder.resolve(names.get(i) + ".json");
                try (BufferedWriter writer = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
                    for (Document document : database.getCollection(names.get(i)).find()) {
                        writer.write(document.toJson(JSON));
                        writer.newLine();
                    }
                }
                export.addFile(file.getFileName().toString(), (i + 1) * 90 / names.size());
            }

            if (export.isArchiveLogs() && lastLog != null) {
                database.getCollection(LOGS).deleteMany(Filters.lte("sequence", lastLog.get("sequence")));
            }
            if (export.isArchiveBundles()) {
                archiveBundles(database, export);
            }
            if (export.isArchiveDocs()) {
                Bson filter = Filters.lte("creation", archiveLimit(export.getDocsDateTo(), export));
                database.getCollection(DOCUMENTS).deleteMany(buyerID(export) == null ? filter : Filters.and(filter, Filters.eq("buyer._id", buyerID(export))));
            }
            logServiceFactory.create(hostContext).sendAddLog(new Log(messagesI18nFactory.create(hostContext).getMessage("log.message.database.export")
                    + ": " + export.getExportPath(), Log.ACTION.EXPORT, Log.TOPIC.DATABASE, "", export.getUserLogin()));
            export.finish(DbExportResult.STATE.DONE, null);
        } catch (IOException | RuntimeException e) {
            logger.error(hostContext, "Database export failed", e);
            export.finish(DbExportResult.STATE.ERROR, e.getMessage());
        }
    }

    /** Removes the source files uploaded up to the date (of the buyer's documents when a buyer is given) with their page images. */
    private void archiveBundles(MongoDatabase database, DbExportResult export) {
        Bson filter = Filters.lte("uploadDate", archiveLimit(export.getBundlesDateTo(), export));
        if (buyerID(export) != null) {
            List<ObjectId> fileIds = new ArrayList<>();
            database.getCollection(DOCUMENTS).distinct("fileId", Filters.eq("buyer._id", buyerID(export)), String.class)
                    .forEach(id -> { if (ObjectId.isValid(id)) fileIds.add(new ObjectId(id)); });
            filter = Filters.and(filter, Filters.in("_id", fileIds));
        }
        GridFSBucket sources = hostContext.getBucket("sources");
        for (GridFSFile file : sources.find(filter).into(new ArrayList<>())) {
            sources.delete(file.getObjectId());
            documentImageDao.deleteAll(file.getObjectId().toHexString());
        }
    }

    /** Archived records are those created up to the given date and at most at the export's start. */
    private static Date archiveLimit(GregorianCalendar dateTo, DbExportResult export) {
        return dateTo == null || dateTo.getTime().after(export.getStartDate()) ? export.getStartDate() : dateTo.getTime();
    }

    private static ObjectId buyerID(DbExportResult export) {
        return export.getBuyerID() != null && ObjectId.isValid(export.getBuyerID()) ? new ObjectId(export.getBuyerID()) : null;
    }
}
