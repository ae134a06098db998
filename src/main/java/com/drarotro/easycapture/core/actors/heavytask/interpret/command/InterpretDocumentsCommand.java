package com.drarotro.easycapture.core.actors.heavytask.interpret.command;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.or;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;

import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/**
 * Reinterprets the unlocked documents not yet validated (WORKFLOW_DONE) of a buyer and third party (and those without third
 * party when asked), of the template and type when given, keeping their third party.
 */
public class InterpretDocumentsCommand implements OBCommand {

    private final HostContext hostContext;
    private final String buyerID;
    private final String thirdPartID;
    private final String parentTemplateID;
    private final boolean reinterpretEmptyThirdPart;
    private final String typeID;
    private final boolean keepTemplate;

    /**
     * @param pKeepTemplate keep each document's template instead of its third party's or the generic one
     */
    public InterpretDocumentsCommand(HostContext pHostContext, String pBuyerID, String pThirdPartID, String pParentTemplateID, boolean pReinterpretEmptyThirdPart,
            String pTypeID, boolean pKeepTemplate) {
        hostContext = pHostContext;
        buyerID = pBuyerID;
        thirdPartID = pThirdPartID;
        parentTemplateID = pParentTemplateID;
        reinterpretEmptyThirdPart = pReinterpretEmptyThirdPart;
        typeID = pTypeID;
        keepTemplate = pKeepTemplate;
    }

    @Override
    public void execute(CaptureEnvironment env) {
        if (buyerID == null || !ObjectId.isValid(buyerID)) {
            return;
        }
        List<Bson> filters = new ArrayList<>(List.of(eq("buyer._id", new ObjectId(buyerID)), ne("locked", true),
                eq("state", DocumentState.WORKFLOW_DONE.name())));
        List<Bson> thirdParts = new ArrayList<>();
        if (thirdPartID != null && ObjectId.isValid(thirdPartID)) {
            thirdParts.add(eq("thirdPart._id", new ObjectId(thirdPartID)));
        }
        if (reinterpretEmptyThirdPart) {
            thirdParts.add(eq("thirdPart", null));
        }
        if (thirdParts.isEmpty()) {
            return;
        }
        filters.add(or(thirdParts));
        if (parentTemplateID != null && !parentTemplateID.isEmpty()) {
            filters.add(eq("templateID", parentTemplateID));
        }
        if (typeID != null && !typeID.isEmpty()) {
            filters.add(eq("documentType", typeID));
        }
        DocumentBeanDao dao = env.get(DocumentBeanDaoFactory.class).create(hostContext);
        for (DocumentBean bean : dao.find(and(filters)).into(new ArrayList<>())) {
            bean.lock(DocumentBean.SYSTEM_USER, null, DocumentBean.SYSTEM_USER);
            bean.changeState(DocumentState.REINTERPRETATION);
            dao.saveWithoutRpage(bean);
            new InterpretDocumentCommand(hostContext, HeavyTaskPriority.NORMAL, null, bean, true, keepTemplate).execute(env);
        }
    }
}
