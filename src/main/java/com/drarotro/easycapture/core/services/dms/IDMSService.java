/*
 * Declares a service that works with a document management system: keeping DMS configurations,
 * reading types, users, folders, lists and workflows, sending documents, and reading or changing
 * comments and task validations. Most methods name the target DMS by passing either a DMSConfig or
 * a configuration id. Saving or deleting a configuration, creating or renaming an item, sending,
 * and list synchronization take the acting OBUser. The three comment-changing methods take a
 * DMSUser instead. An instance is obtained per HostContext through IDMSServiceFactory.
 */
package com.drarotro.easycapture.core.services.dms;

import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentFile;
import com.drarotro.easycapture.core.model.exceptions.OBAlreadyProcessingException;
import com.drarotro.easycapture.core.model.output.dms.DMSComment;
import com.drarotro.easycapture.core.model.output.dms.DMSConfig;
import com.drarotro.easycapture.core.model.output.dms.DMSConnector;
import com.drarotro.easycapture.core.model.output.dms.DMSFolder;
import com.drarotro.easycapture.core.model.output.dms.DMSItem;
import com.drarotro.easycapture.core.model.output.dms.list.DMSListMappingItem;
import com.drarotro.easycapture.core.model.output.dms.metadatas.DMSMetadataValue;
import com.drarotro.easycapture.core.model.output.dms.type.DMSMappingVariable;
import com.drarotro.easycapture.core.model.output.dms.type.DMSType;
import com.drarotro.easycapture.core.model.output.dms.type.DMSTypeBind;
import com.drarotro.easycapture.core.model.output.dms.workflow.DMSTaskValidation;
import com.drarotro.easycapture.core.model.users.DMSUser;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.List;
import java.util.concurrent.CompletionStage;

public interface IDMSService {

    boolean checkConnexion(DMSConfig dmsConfig, boolean passwordCrypted);

    List<DMSConfig> getDmsConfigs();

    List<DMSConfig> getDmsConfigsCryptedFromDB();

    DMSConfig getDmsConfig(String dmsConfigID);

    boolean saveDMSConfig(OBUser user, DMSConfig dmsConfig, boolean cryptPassword);

    boolean deleteDMSConfig(OBUser user, String dmsConfigID);

    List<DMSType> getDMSTypes(DMSConfig dmsConfig);

    DMSType getDMSType(DMSConfig dmsConfig, String idType);

    List<DMSMappingVariable> getTypeVariables(String idDocumentType, Template template);

    /**
     * There are two overloads that build a DMSTypeBind for a DMS type. This one works from a
     * document type id, the other from a Template plus a boolean.
     */
    DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, String documentTypeID);

    DMSTypeBind buildDMSTypeBind(String dmsConfigID, DMSType dmsType, Template template, boolean containThirdPart);

    /**
     * Returns nothing. The caller passes a Runnable named onSent along with the metadata values,
     * so any follow-up work has to be handed in here rather than run on a result.
     */
    void sendManually(String idDMSType, String idDocument, List<DMSMetadataValue> values, OBUser user, Runnable onSent);

    boolean sendDocument(DocumentBean bean, DMSConnector connector, OBUser user);

    List<DMSUser> getDMSUsers(String dmsConfigID);

    DMSFolder getDMSRootFolder(String dmsConfigID);

    List<DMSItem> getContentOfDMSFolder(DMSFolder folder, boolean withDocuments);

    DMSItem createFolder(DMSFolder parent, String name, OBUser user);

    DMSItem renameDMSItem(DMSItem item, String name, OBUser user);

    List<JsonNode> getWorkflows();

    List<DMSComment> getDMSCommentsFromDocument(DocumentBean bean, String dmsConfigID);

    int addNewComment(DMSConfig dmsConfig, String idDocument, DMSComment comment, DMSUser user, String idTask);

    boolean editComment(DMSConfig dmsConfig, DMSComment comment, DMSUser user);

    boolean deleteDMSComments(DMSConfig dmsConfig, List<String> ids, DMSUser user);

    DMSTaskValidation handleExternTaskValidation(OBUser user, DMSTaskValidation taskValidation);

    JsonNode getDMSLists(DMSConfig dmsConfig, boolean withValues);

    List<String> getCaptureItems();

    /**
     * Declares the checked OBAlreadyProcessingException, so every caller has to catch or rethrow
     * it. The session id is passed along with the user.
     */
    void synchronizeList(DMSConfig dmsConfig, List<DMSListMappingItem> mappingItems, boolean deleteOldValues, OBUser user, String sessionID)
            throws OBAlreadyProcessingException;

    /**
     * Returns a CompletionStage, so the page image may only be ready later. Callers should chain
     * on the stage rather than expect a ready DocumentFile.
     */
    CompletionStage<DocumentFile> getPageImg(DocumentBean bean, String page);
}
