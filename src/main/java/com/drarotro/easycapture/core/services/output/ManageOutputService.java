package com.drarotro.easycapture.core.services.output;

import com.drarotro.common.utils.OBLogger;
import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.context.configuration.ApplicationMode;
import com.drarotro.easycapture.core.accounting.entries.AccountEntry;
import com.drarotro.easycapture.core.accounting.template.export.OBPairValue;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.dao.accounting.AccountEntryDAOFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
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
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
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
    private final DocumentFileDaoFactory fileDaoFactory;
    private final AccountEntryDAOFactory entryDAOFactory;
    private final IDMSServiceFactory dmsFactory;
    private final ActorRef<OBCommand> captureActor;
    private final ILicenceServiceFactory licenceFactory;
    private final IAssociatedTemplateServiceFactory templateFactory;
    private final ITemplateLoaderFactory loaderFactory;
    private final IDocumentOutputServiceFactory outputFactory;

    @Inject
    public ManageOutputService(@Assisted HostContext pHostContext, OutputConnectorDAOFactory pConnectorDAOFactory, DocumentBeanDaoFactory pBeanDaoFactory,
            DocumentFileDaoFactory pFileDaoFactory, AccountEntryDAOFactory pEntryDAOFactory, IDMSServiceFactory pDmsFactory,
            ActorRef<OBCommand> pCaptureActor, ILicenceServiceFactory pLicenceFactory, IAssociatedTemplateServiceFactory pTemplateFactory,
            ITemplateLoaderFactory pLoaderFactory, IDocumentOutputServiceFactory pOutputFactory) {
        hostContext = pHostContext;
        connectorDAO = pConnectorDAOFactory.create(pHostContext);
        beanDao = pBeanDaoFactory.create(pHostContext);
        fileDaoFactory = pFileDaoFactory;
        entryDAOFactory = pEntryDAOFactory;
        dmsFactory = pDmsFactory;
        captureActor = pCaptureActor;
        licenceFactory = pLicenceFactory;
        templateFactory = pTemplateFactory;
        loaderFactory = pLoaderFactory;
        outputFactory = pOutputFactory;
    }

    @Override
    public void fillOutputInformation(DocumentBean pBean, OBUser pUser) {
        if (pBean != null) {
            for (DocumentOutput output : pBean.getDocumentOutputs().getOutputs()) {
                OutputConnector connector = connectorDAO.getById(output.getConnectorId());
                if (connector != null) {
                    output.setConnectorName(connector.getName());
                }
            }
        }
    }

    @Override
    public void sendOutput(DocumentBean pBean, OBUser pUser, boolean pResend, boolean pSynchronous) {
        if (pSynchronous) {
            send(pBean, pUser, pResend);
        } else {
            captureActor.tell(env -> env.runHeavy(HeavyTaskPriority.NORMAL, () -> send(pBean, pUser, pResend)));
        }
    }

    @Override
    public List<OBPairValue<DocumentState, String>> validateOneClicDocuments(String[] pIds, OBUser pUser) {
        List<OBPairValue<DocumentState, String>> result = new ArrayList<>();
        for (DocumentBean bean : beans(pIds)) {
            if (bean.getState() == DocumentState.WORKFLOW_DONE && reachable(bean, pUser) && licenceFactory.create(hostContext).countBeanInLicence(bean)) {
                Template template = Optional.ofNullable(templateFactory.create(hostContext).loadTemplate(bean.getTemplateID(), bean.getBuyer(), bean.getThirdPart()))
                        .orElseGet(() -> loaderFactory.create(hostContext).loadDefaultIndexesGenericTemplateByType(bean.getDocumentType()));
                boolean noEntry = hostContext.getHostConfiguration().getApplicationMode() == ApplicationMode.VIDEOCODAGE
                        || (template != null && !template.getAccountingEnable());
                bean.setSaved(false);
                bean.getDocStatesManager().addDocState(pUser, DocumentState.VIDEOCODAGE_DONE, 0);
                outputFactory.create(hostContext).initOutput(hostContext, bean, noEntry ? DocumentState.DOCUMENT_FINAL : DocumentState.VIDEOCODAGE_DONE,
                        DocumentState.WORKFLOW_DONE, OutputTrigger.AFTER_VIDEOCODAGE, template);
                send(bean, pUser, false);
            }
            result.add(new OBPairValue<>(bean.getState(), bean.getIdString()));
        }
        return result;
    }

    @Override
    public void exportDocuments(String[] pIds, OBUser pUser) {
        for (DocumentBean bean : beans(pIds)) {
            if (EXPORTABLE_STATES.contains(bean.getState()) && reachable(bean, pUser)) {
                DocumentOutputs outputs = bean.getDocumentOutputs();
                connectorDAO.matching(bean, OutputTrigger.MANUAL).filter(c -> outputs.getOutputs().stream().noneMatch(o -> c.getIdString().equals(o.getConnectorId())))
                        .forEach(c -> outputs.getOutputs().add(new DocumentOutput(c)));
                outputs.setSuccessState(bean.getState());
                outputs.setFailState(bean.getState());
                send(bean, pUser, false);
            }
        }
    }

    @Override
    public Map<String, Boolean> checkAccountingExport(String[] pIds) {
        Map<String, Boolean> result = new LinkedHashMap<>();
        for (String id : pIds) {
            List<AccountEntry> entries = entryDAOFactory.create(hostContext).getLastFromDocumentBean(id);
            result.put(id, !entries.isEmpty() && entries.stream().allMatch(AccountEntry::complete));
        }
        return result;
    }

    private List<DocumentBean> beans(String[] pIds) {
        List<DocumentBean> beans = new ArrayList<>();
        beanDao.getById(pIds).forEach(beans::add);
        return beans;
    }

    private static boolean reachable(DocumentBean pBean, OBUser pUser) {
        return pBean.getBuyer() != null && pUser.canAccessBuyer(pBean.getBuyer().getIdString());
    }

    private void send(DocumentBean pBean, OBUser pUser, boolean pResend) {
        DocumentOutputs outputs = pBean.getDocumentOutputs();
        for (DocumentOutput output : outputs.getOutputs()) {
            if (output.isSent() && !pResend) {
                continue;
            }
            try {
                OutputConnector connector = connectorDAO.getById(output.getConnectorId());
                if (connector == null || !connector.isEnabled()) {
                    throw new OBException("Connector missing or disabled: " + output.getConnectorName());
                }
                if (connector instanceof FolderConnector folder) {
                    writeToFolder(pBean, folder);
                } else if (connector instanceof DMSConnector dms && dmsFactory.create(hostContext).sendDocument(pBean, dms, pUser)) {
                    outputs.getWaitingComments().removeIf(c -> Objects.equals(c.getDmsConfigID(), dms.getDmsConfigID()));
                } else {
                    throw new OBException("Send refused by " + connector.getName());
                }
                output.setSent(true);
                output.setError(null);
                output.setSendDate(new Date());
            } catch (Exception e) {
                LOGGER.error(hostContext, "Output " + output.getConnectorName() + " failed for document " + pBean.getIdString(), e);
                output.setSent(false);
                output.setError(e.getMessage());
            }
        }
        DocumentState state = outputs.getOutputs().stream().allMatch(DocumentOutput::isSent) ? outputs.getSuccessState() : outputs.getFailState();
        if (state != null) {
            pBean.changeState(state);
        }
        pBean.setLocked(false);
        beanDao.save(pBean);
    }

    /** Writes <name>_<id>.pdf and <name>_<id>.json (the document and its indexes, all or the connector's ones) into the connector's folder. */
    private void writeToFolder(DocumentBean pBean, FolderConnector pConnector) throws Exception {
        DocumentFile pdf = fileDaoFactory.create(hostContext).getById(pBean.getFileId());
        File folder = new File(pConnector.getFolder());
        if (pdf == null || !folder.isDirectory() && !folder.mkdirs()) {
            throw new OBException("No source file, or can not create folder " + folder);
        }
        String name = pBean.getFilename() == null ? "document" : pBean.getFilename().replaceFirst("(?i)\\.pdf$", "").replaceAll("[^\\w.-]", "_");
        String base = name + "_" + pBean.getIdString();
        Files.write(new File(folder, base + ".pdf").toPath(), pdf.getContent());
        List<String> wanted = pConnector.getExportedIndexes();
        ObjectNode json = Json.newObject().put("id", pBean.getIdString()).put("filename", pBean.getFilename()).put("documentType", pBean.getDocumentType());
        json.set("buyer", Json.toJson(pBean.getBuyer()));
        json.set("thirdPart", Json.toJson(pBean.getThirdPart()));
        if (pBean.getFlatDocumentIndexes() != null) {
            json.set("indexes", Json.toJson(pBean.getFlatDocumentIndexes().getIndexes().stream()
                    .filter(i -> wanted == null || wanted.isEmpty() || wanted.contains(i.getId())).collect(Collectors.toList())));
        }
        Files.writeString(new File(folder, base + ".json").toPath(), json.toPrettyString());
    }
}
