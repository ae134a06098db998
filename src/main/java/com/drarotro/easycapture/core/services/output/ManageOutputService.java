/*
 * Delivers documents to output connectors and moves them to a result state. Every public path that
 * sends ends in send. It walks the document's outputs, writes each one to a folder or hands it to
 * a DMS, and records that output's outcome. It then picks the outputs' success or fail state,
 * unlocks the bean and saves it. validateOneClicDocuments first builds outputs from the template,
 * and exportDocuments first adds any missing MANUAL connectors. sendOutput runs send either inline
 * or as a heavy task on the capture actor.
 */
package com.drarotro.easycapture.core.services.output;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAO;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDao;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAO;
import com.drarotro.easycapture.core.dao.connectors.OutputConnectorDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.bean.DocumentOutput;
import com.drarotro.easycapture.core.model.bean.DocumentOutputs;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.connectors.output.FolderConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputConnector;
import com.drarotro.easycapture.core.model.connectors.output.OutputTrigger;
import com.drarotro.easycapture.core.model.exceptions.OBException;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.dms.IDMSServiceFactory;
import com.drarotro.easycapture.core.services.document.IDocumentOutputServiceFactory;
import com.drarotro.easycapture.core.services.license.ILicenceServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.drarotro.easycapture.core.template.ITemplateLoaderFactory;
import com.drarotro.easycapture.core.template.Template;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import akka.actor.typed.ActorRef;
import play.libs.Json;

public class ManageOutputService implements IManageOutputService {

    private static final OBLogger LOGGER = new OBLogger(ManageOutputService.class);

    private final HostContext hostContext;
    private final OutputConnectorDAO connectorDAO;
    private final DocumentBeanDao beanDao;
    private final DocumentFileDao fileDao;
    private final AccountEntryDAO entryDAO;
    private final IDMSServiceFactory dmsFactory;
    private final ActorRef<OBCommand> captureActor;
    private final ILicenceServiceFactory licenceFactory;
    private final IAssociatedTemplateServiceFactory templateFactory;
    private final ITemplateLoaderFactory loaderFactory;
    private final IDocumentOutputServiceFactory outputFactory;

    @Inject
    public ManageOutputService(@Assisted HostContext pHostContext, OutputConnectorDAOFactory connectorDAOFactory, DocumentBeanDaoFactory beanDaoFactory,
            DocumentFileDaoFactory fileDaoFactory, AccountEntryDAOFactory entryDAOFactory, IDMSServiceFactory pDmsFactory,
            ActorRef<OBCommand> pCaptureActor, ILicenceServiceFactory pLicenceFactory, IAssociatedTemplateServiceFactory pTemplateFactory,
            ITemplateLoaderFactory pLoaderFactory, IDocumentOutputServiceFactory pOutputFactory) {
        hostContext = pHostContext;
        // The DAOs are created once, for this host, when the service is built.
        connectorDAO = connectorDAOFactory.create(pHostContext);
        beanDao = beanDaoFactory.create(pHostContext);
        fileDao = fileDaoFactory.create(pHostContext);
        entryDAO = entryDAOFactory.create(pHostContext);
        dmsFactory = pDmsFactory;
        captureActor = pCaptureActor;
        licenceFactory = pLicenceFactory;
        templateFactory = pTemplateFactory;
        loaderFactory = pLoaderFactory;
        outputFactory = pOutputFactory;
    }

    @Override
    public void fillOutputInformation(DocumentBean bean, OBUser user) {
        // A null bean is ignored. An output whose connector no longer exists keeps the name it
        // already had.
        if (bean != null) {
            bean.getDocumentOutputs().getOutputs()
                    .forEach(o -> Optional.ofNullable(connectorDAO.getById(o.getConnectorId())).ifPresent(c -> o.setConnectorName(c.getName())));
        }
    }

    @Override
    public void sendOutput(DocumentBean bean, OBUser user, boolean resend, boolean synchronous) {
        // When synchronous, the call returns only after the bean is saved. Otherwise it returns at
        // once and send runs later as a NORMAL-priority heavy task.
        if (synchronous) {
            send(bean, user, resend);
        } else {
            captureActor.tell(env -> env.runHeavy(HeavyTaskPriority.NORMAL, () -> send(bean, user, resend)));
        }
    }

    @Override
    public List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] ids, OBUser user) {
        List<OBPairValue<DocumentState, String>> result = new ArrayList<>();
        for (DocumentBean bean : beanDao.getById(ids)) {
            // The licence check comes last, so it runs only for WORKFLOW_DONE beans that the user
            // can reach. Beans failing any check are left unchanged but still reported.
            if (bean.getState() == DocumentState.WORKFLOW_DONE && reachable(bean, user) && licenceFactory.create(hostContext).countBeanInLicence(bean)) {
                // Uses the template with its buyer and third-party zones, or else the default
                // generic template for the document type. The result can still be null.
                Template template = Optional.ofNullable(templateFactory.create(hostContext).loadTemplate(bean.getTemplateID(), bean.getBuyer(), bean.getThirdPart()))
                        .orElseGet(() -> loaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(bean.getDocumentType()));
                // Entry is skipped in VIDEOCODAGE mode or when the template turns accounting off.
                // A null template in another mode does not skip it.
                boolean noEntry = hostContext.getHostConfiguration().getApplicationMode() == ApplicationMode.VIDEOCODAGE
                        || (template != null && !template.getAccountingEnable());
                bean.setSaved(false);
                bean.getDocStatesManager().addDocState(user, DocumentState.VIDEOCODAGE_DONE, 0);
                // Builds the outputs for the AFTER_VIDEOCODAGE trigger with the chosen state and
                // WORKFLOW_DONE; send later applies the outputs' success or fail state.
                outputFactory.create(hostContext).initOutput(hostContext, bean, noEntry ? DocumentState.DOCUMENT_FINAL : DocumentState.VIDEOCODAGE_DONE,
                        DocumentState.WORKFLOW_DONE, OutputTrigger.AFTER_VIDEOCODAGE, template);
                // Runs inline, so the state read just below is the state after sending.
                send(bean, user, false);
            }
            // Every bean loaded is reported, processed or not, with its state at this point.
            result.add(new OBPairValue<>(bean.getState(), bean.getIdString()));
        }
        return result;
    }

    @Override
    public void exportDocuments(String[] ids, OBUser user) {
        for (DocumentBean bean : beanDao.getById(ids)) {
            if (EXPORTABLE_STATES.contains(bean.getState()) && reachable(bean, user)) {
                DocumentOutputs outputs = bean.getDocumentOutputs();
                // Only MANUAL connectors whose id is not already among the outputs are added, so
                // exporting again does not duplicate outputs.
                connectorDAO.matching(bean, OutputTrigger.MANUAL).filter(c -> outputs.getOutputs().stream().noneMatch(o -> c.getIdString().equals(o.getConnectorId())))
                        .forEach(c -> outputs.getOutputs().add(new DocumentOutput(c)));
                outputs.route(bean.getState(), bean.getState());
                // resend is false, so outputs already sent are not sent again. Only new or
                // previously failed outputs go out.
                send(bean, user, false);
            }
        }
    }

    @Override
    public Map<String, Boolean> checkAccountingExport(String[] ids) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : ids) {
            List<AccountEntry> entries = entryDAO.getLastFromDocumentBean(id);
            // No entries gives false. With 3 entries and one incomplete, allMatch gives false. The
            // LinkedHashMap keeps the order of ids, and a repeated id keeps a single key.
            result.put(id, !entries.isEmpty() && entries.stream().allMatch(AccountEntry::complete));
        }
        return result;
    }

    private static boolean reachable(DocumentBean bean, OBUser user) {
        // A document without a buyer is out of reach for every user.
        return bean.getBuyer() != null && user.canAccessBuyer(bean.getBuyer().getIdString());
    }

    private void send(DocumentBean bean, OBUser user, boolean resend) {
        DocumentOutputs outputs = bean.getDocumentOutputs();
        for (DocumentOutput output : outputs.getOutputs()) {
            // Already-sent outputs are skipped unless resend is set. They still count as sent when
            // the final state is chosen.
            if (output.isSent() && !resend) {
                continue;
            }
            try {
                OutputConnector connector = connectorDAO.getById(output.getConnectorId());
                // A missing or disabled connector is caught below and recorded as a failure of
                // this output only.
                if (connector == null || !connector.isEnabled()) {
                    throw new OBException("Connector missing or disabled: " + output.getConnectorName());
                }
                if (connector instanceof FolderConnector folder) {
                    writeToFolder(bean, folder);
                } else if (connector instanceof DMSConnector dms && dmsFactory.create(hostContext).sendDocument(bean, dms, user)) {
                    outputs.getWaitingComments().removeIf(c -> Objects.equals(c.getDmsConfigID(), dms.getDmsConfigID()));
                } else {
                    throw new OBException("Send refused by " + connector.getName());
                }
                // Records the outcome on the output: null for success here, or the exception
                // message in the catch.
                output.done(null);
            } catch (Exception e) {
                LOGGER.error(hostContext, "Output " + output.getConnectorName() + " failed for document " + bean.getIdString(), e);
                output.done(e.getMessage());
            }
        }
        // An empty output list passes allMatch and gives the success state. With two outputs where
        // one failed, the fail state is used.
        DocumentState state = outputs.getOutputs().stream().allMatch(DocumentOutput::isSent) ? outputs.getSuccessState() : outputs.getFailState();
        // A null state leaves the document's state as it is.
        if (state != null) {
            bean.changeState(state);
        }
        // Unlocking and saving happen whether outputs succeeded or not, so the recorded outcomes
        // persist.
        bean.setLocked(false);
        beanDao.save(bean);
    }

    /** Writes <name>_<id>.pdf and .json (its indexes). */
    private void writeToFolder(DocumentBean bean, FolderConnector connector) throws Exception {
        DocumentFile pdf = fileDao.getById(bean.getFileId());
        File folder = new File(connector.getFolder());
        // Fails when the stored file is missing, or when the folder does not exist and cannot be
        // created. An existing folder is used as it is.
        if (pdf == null || !folder.isDirectory() && !folder.mkdirs()) {
            throw new OBException("No source file, or can not create folder " + folder);
        }
        // Strips a trailing .pdf in any case and turns every character other than letters, digits,
        // underscore, dot or hyphen into an underscore. For example, "Invoice 12.PDF" with id abc
        // gives "Invoice_12_abc", and no filename gives "document_abc".
        String base = (bean.getFilename() == null ? "document" : bean.getFilename().replaceFirst("(?i)\\.pdf$", "").replaceAll("[^\\w.-]", "_")) + "_"
                + bean.getIdString();
        // Files.write with no options replaces a file of the same name.
        Files.write(new File(folder, base + ".pdf").toPath(), pdf.getContent());
        List<String> wanted = connector.getExportedIndexes();
        // A null or empty list of exported indexes writes every index; otherwise only indexes
        // whose id is listed are written. A document with no flat indexes writes null.
        Files.writeString(new File(folder, base + ".json").toPath(), Json.prettyPrint(Json.newObject().put("id", bean.getIdString())
                .put("filename", bean.getFilename()).put("documentType", bean.getDocumentType()).putPOJO("buyer", bean.getBuyer())
                .putPOJO("thirdPart", bean.getThirdPart()).putPOJO("indexes", bean.getFlatDocumentIndexes() == null ? null : bean.getFlatDocumentIndexes()
                        .getIndexes().stream().filter(i -> wanted == null || wanted.isEmpty() || wanted.contains(i.getId())).collect(Collectors.toList()))));
    }
}
