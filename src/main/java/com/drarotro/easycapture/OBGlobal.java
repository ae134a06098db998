/*
 * Runs the application's startup and shutdown work. When injected, it clears capture temp files,
 * records on the context manager whether the JVM is 64-bit, and queues daily jobs on the capture
 * actor. For each host context it also asks the actor to refresh input and, unless configuration
 * turns it off, repairs document state left by a previous run. Each daily job walks every host
 * context from the context manager and creates a per-context service. A stop hook purges logs per
 * context and clears temp files again. The fields are assigned before startRunners runs because
 * its handlers read them directly.
 */
package com.drarotro.easycapture;

import akka.actor.typed.ActorRef;

import com.drarotro.common.utils.OBConfiguration;
import com.drarotro.common.utils.file.OBFileUtil;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.OBContextManager;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.context.input.RefreshInputCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.actors.heavytask.interpret.command.InterpretDocumentCommand;
import com.drarotro.easycapture.core.actors.scheduled.ScheduledID;
import com.drarotro.easycapture.core.actors.scheduled.command.RepeatScheduledCommand;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.drarotro.easycapture.core.services.document.IDocumentBeanServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceService;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.logs.ILogServiceFactory;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.CompletableFuture;

import javax.inject.Inject;

import play.Logger;
import play.inject.ApplicationLifecycle;

/**
 * Application global parameters and jobs
 */
public class OBGlobal {

    private final DocumentBeanDaoFactory                              documentBeanDaoFactory;
    private final IDocumentBeanServiceFactory                         documentBeanServiceFactory;
    private final OBContextManager                                    contextManager;
    private final ILicenceServiceFactory                              licencesFactory;
    private final ActorRef<OBCommand>                                 captureActorSystem;

    private final static Logger.ALogger logger                  = Logger.of(OBGlobal.class);

    @Inject
    public OBGlobal(ApplicationLifecycle pLifecycle, ILogServiceFactory logServiceFactory,DocumentBeanDaoFactory pDocumentBeanDaoFactory, IDocumentBeanServiceFactory documentBeanServiceFactory,
        OBContextManager pOBContextManager, ILicenceServiceFactory pILicenceServiceFactory, OBConfiguration config, ActorRef<OBCommand> captureActorSystem) {

        this.documentBeanDaoFactory = pDocumentBeanDaoFactory;
        this.contextManager = pOBContextManager;
        this.licencesFactory = pILicenceServiceFactory;
        this.captureActorSystem = captureActorSystem;
        this.documentBeanServiceFactory = documentBeanServiceFactory;

        // The setting defaults to "true" when missing and is compared case-insensitively, so
        // "TRUE" enables the check and any other value, such as "yes", disables it.
        final boolean checkDocumentOnStartup = config.getString("hostcontext.document.checkonstartup", "true").equalsIgnoreCase("true");
        logger.info("On Start");
        
        OBFileUtil.removeCaptureTemp();

        checkJVMCompatibility();
        startRunners();
        // The stop hook captures this same iterable instead of asking the context manager again.
        Iterable<HostContext> hostContexts = contextManager.getAllContext();
        hostContexts.forEach(h -> {
            // tell only queues the command on the actor, so the refresh runs asynchronously while
            // the document checks below run on this thread.
            captureActorSystem.tell(new RefreshInputCommand(h));
            if (checkDocumentOnStartup) {
                checkDocuments(h);
            }
        });

        // The hook returns an already completed future, so shutdown does not wait on anything
        // beyond the calls made inside it.
        pLifecycle.addStopHook(() -> {
            hostContexts.forEach(h -> {
                logServiceFactory.create(h).sendPurgeLogService();
            });

            logger.debug("Delete temp files");
            OBFileUtil.removeCaptureTemp();

            logger.debug("On Stop");
            return CompletableFuture.completedFuture(null);
        });

    }

    private void checkJVMCompatibility() {
        // If the property is absent, the value is null, equalsIgnoreCase returns false, and the
        // JVM is treated as not 64-bit.
        String jvmModel = System.getProperty("sun.arch.data.model");
        boolean isJVM64 = "64".equalsIgnoreCase(jvmModel);

        contextManager.setJvm64(isJVM64);

        logger.info("JVM64 => " + isJVM64);
        logger.info("Available proc => " + Runtime.getRuntime().availableProcessors());
        logger.info("Max memory => " + Runtime.getRuntime().maxMemory());
    }

    private void startRunners() {
        // This computes the delay from now until 00:00:42 local time tomorrow. At 22:30:00 the
        // delay is 1h30m42s and the log shows 90 minutes after integer division. Adding a day
        // rolls correctly across month ends.
        Calendar date = new GregorianCalendar();
        long today = date.getTimeInMillis();
        date.set(Calendar.HOUR_OF_DAY, 0);
        date.set(Calendar.MINUTE, 0);
        date.set(Calendar.SECOND, 42);
        date.set(Calendar.MILLISECOND, 0);
        date.add(Calendar.DAY_OF_MONTH, 1);
        long tomorrowMidnight = date.getTimeInMillis();
        logger.info("Scheduler trigger in : " + ((tomorrowMidnight - today) / (1000 * 60)) + " minutes");
        // The birth-date and trash jobs share the same first delay and then repeat every day.
        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.CHECK_BIRHTDATE, Duration.ofMillis((tomorrowMidnight - today)), Duration.ofDays(1), this::handleOnBirthDate));
        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.DELETE_WASTED_DOCUMENTS_IN_TRASH, Duration.ofMillis((tomorrowMidnight - today)), Duration.ofDays(1),
            this::handleDeleteWasteDocumentsInTrash));
        // The licence check has zero initial delay, so it runs as soon as the actor handles the
        // command.
        captureActorSystem.tell(new RepeatScheduledCommand(null, ScheduledID.CHECK_LICENCES, Duration.ZERO, Duration.ofDays(1), this::handleCheckLicences));
        // These two handlers also run once here, synchronously, because their scheduled first run
        // is only tomorrow.
        handleOnBirthDate();
        handleDeleteWasteDocumentsInTrash();
    }

    private void handleDeleteWasteDocumentsInTrash() {
        if (contextManager != null) {
            contextManager.getAllContext().forEach(c -> {
                documentBeanServiceFactory.create(c).deleteWastedDocumentsInTrash();
            });
        }
    }

    private void handleCheckLicences() {
        if (contextManager != null) {
            contextManager.getAllContext().forEach(this::handleCheckLicences);
        }
    }

    /**
     * Unlike the birth-date handler, this one catches no exception, so a failure in one context
     * ends the forEach for the remaining contexts.
     */
    private void handleCheckLicences(HostContext pContext) {
        if (licencesFactory != null) {
            ILicenceService licenceService = licencesFactory.create(pContext);
            licenceService.checkLicences();;
        }
    }

    private void handleOnBirthDate() {
        if (contextManager != null) {
            contextManager.getAllContext().forEach(this::handleOnBirthDate);
        }
    }

    private void handleOnBirthDate(HostContext pContext) {
        if (licencesFactory != null) {
            // Exceptions are caught and logged for each context, so the loop continues with the
            // next context.
            try {
                ILicenceService licenceService = licencesFactory.create(pContext);
                licenceService.resetLicenceOnBirthDate();
            }catch (Exception e){
                logger.error("Can not get Licenses Information",e);
            }
        }
    }

    /**
     * Order matters: the general unlock runs first, then documents restarted for reinterpretation
     * are locked again for the system user, and finally invalid states are moved to error.
     */
    private void checkDocuments(HostContext pHostContext) { 
        unlockDocuments(pHostContext);
        restartDocumentReinterpretation(pHostContext);
        putInvalideDocumentStateInError(pHostContext);
    }

    private void putInvalideDocumentStateInError(HostContext pHostContext) {
        int docPutInError = documentBeanDaoFactory.create(pHostContext).pushInvalidDocumentStateInError();
        logger.info("Documents put in error because of invalid state:" + docPutInError);
    }

    private void unlockDocuments(HostContext pHostContext) {
        logger.info("Unlock documents");
        int unlocked = documentBeanDaoFactory.create(pHostContext).unlockDocuments();
        logger.info("Documents Unlocked : " + unlocked);
    }

    /**
     * Documents left in reinterpretation that have a buyer are locked for the system editor,
     * saved, and re-sent for interpretation. Documents without a buyer are set to WORKFLOW_DONE.
     * The two ID lists exist only to log their sizes.
     */
    private void restartDocumentReinterpretation(HostContext pHostContext) {
        logger.info("Restart documents in reinterpretation");
        ArrayList<String> reinterpretation = new ArrayList<>();
        ArrayList<String> resetStatus = new ArrayList<>();

        DocumentBeanDao documentBeanDao = documentBeanDaoFactory.create(pHostContext);
        Iterable<DocumentBean> beanIterable = documentBeanDao.getDocumentOnReinterpretation();
        // A null result skips the loop and both count logs.
        if (beanIterable != null) {
            beanIterable.forEach(bean -> {
                Buyer buyer = bean.getBuyer();
                if (buyer != null) {
                    bean.setLocked(true);
                    bean.setUserEditingID("SYSTEM_CAPTURE_SERVER");
                    bean.setUserEditingIDUser(null);
                    bean.setUserEditingName("SYSTEM_CAPTURE_SERVER");
                    // The lock and system editor are saved before the interpretation command is
                    // queued.
                    documentBeanDao.saveWithoutRpage(bean);
                    captureActorSystem.tell(new InterpretDocumentCommand(pHostContext, HeavyTaskPriority.NORMAL, null, bean, true, true));
                    reinterpretation.add(bean.getIdString());
                } else {
                    bean.changeState(DocumentState.WORKFLOW_DONE);
                    documentBeanDao.save(bean);
                    resetStatus.add(bean.getIdString());
                }
            });
            logger.info("Document reInterpretation Restart : " + reinterpretation.size());
            logger.info("Document reInterpretation reset Status : " + resetStatus.size());
        }
    }
}
