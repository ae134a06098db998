/*
 * Builds a MongoDB filter in the constructor from buyer, third-party, template and type IDs, then
 * on execute sends each matching document back through interpretation. For each match, execute
 * locks the document under the system user, moves it to REINTERPRETATION, saves it, and then runs
 * an InterpretDocumentCommand on it with the same environment. The filter list stays empty unless
 * the buyer ID is a valid ObjectId and at least one third-party condition exists, and an empty
 * list makes execute return at once.
 */
package com.drarotro.easycapture.core.actors.heavytask.interpret.command;

import static com.mongodb.client.model.Filters.and;
import static com.mongodb.client.model.Filters.eq;
import static com.mongodb.client.model.Filters.ne;
import static com.mongodb.client.model.Filters.or;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.CaptureEnvironment;
import com.drarotro.easycapture.core.actors.commands.OBCommand;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;

import java.util.ArrayList;
import java.util.List;

import org.bson.conversions.Bson;
import org.bson.types.ObjectId;

/** Reinterprets the unlocked WORKFLOW_DONE documents of a buyer and third party (or without third party), template and type. */
public class InterpretDocumentsCommand implements OBCommand {

    private final HostContext hostContext;
    private final boolean keepTemplate;
    private final List<Bson> filters = new ArrayList<>();

    public InterpretDocumentsCommand(HostContext pHostContext, String pBuyerID, String pThirdPartID, String pParentTemplateID, boolean pReinterpretEmptyThirdPart,
            String pTypeID, boolean pKeepTemplate) {
        hostContext = pHostContext;
        keepTemplate = pKeepTemplate;
        List<Bson> thirdParts = new ArrayList<>();
        // An invalid third-party ID is dropped without error. If the empty-third-party flag is
        // also false, no filter is built at all.
        if (pThirdPartID != null && ObjectId.isValid(pThirdPartID)) {
            thirdParts.add(eq("thirdPart._id", new ObjectId(pThirdPartID)));
        }
        if (pReinterpretEmptyThirdPart) {
            // In MongoDB, eq(field, null) matches documents whose thirdPart is null or absent.
            thirdParts.add(eq("thirdPart", null));
        }
        // Example: a valid buyer, third party "abc" (not an ObjectId) and the empty flag false
        // leave thirdParts empty, so filters stays empty and execute does nothing.
        if (pBuyerID != null && ObjectId.isValid(pBuyerID) && !thirdParts.isEmpty()) {
            // ne("locked", true) also matches documents that have no locked field.
            filters.addAll(List.of(eq("buyer._id", new ObjectId(pBuyerID)), ne("locked", true), eq("state", DocumentState.WORKFLOW_DONE.name()), or(thirdParts)));
            // An empty template or type string counts as null and adds no restriction.
            if (pParentTemplateID != null && !pParentTemplateID.isEmpty()) {
                filters.add(eq("templateID", pParentTemplateID));
            }
            if (pTypeID != null && !pTypeID.isEmpty()) {
                filters.add(eq("documentType", pTypeID));
            }
        }
    }

    @Override
    public void execute(CaptureEnvironment env) {
        // An empty list means the constructor rejected its inputs, so no query is run.
        if (filters.isEmpty()) {
            return;
        }
        var dao = env.get(DocumentBeanDaoFactory.class).create(hostContext);
        // into() loads every match before any is changed, so the saves inside the loop do not
        // alter the results being iterated.
        for (var bean : dao.find(and(filters)).into(new ArrayList<>())) {
            bean.lock(DocumentBean.SYSTEM_USER, null, DocumentBean.SYSTEM_USER);
            bean.changeState(DocumentState.REINTERPRETATION);
            dao.saveWithoutRpage(bean);
            // This runs synchronously on the current thread, one document after another, at NORMAL
            // priority.
            new InterpretDocumentCommand(hostContext, HeavyTaskPriority.NORMAL, null, bean, true, keepTemplate).execute(env);
        }
    }
}
