package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptResult;
import com.drarotro.easycapture.core.model.users.OBUser;

import java.util.List;
import java.util.concurrent.CompletionStage;

public interface IScriptService {

    /**
     * Evaluates the script with the parameters: by the first connected gateway it names for the GATEWAY engine,
     * otherwise in the server as a heavy task of the given priority. A script error comes back in the result.
     */
    CompletionStage<ScriptResult> evaluateSourceCode(OBScriptedObj scriptedObj, ScriptParameters parameters, HeavyTaskPriority priority);

    /**
     * Evaluates the script of extractor indexID of template parentTemplateID on the document with the given indexes.
     */
    CompletionStage<ScriptResult> evaluateScriptIndex(int idUnit, String buyerID, String thirdPartID, String parentTemplateID,
                                                      String indexID, List<AIndexInfo> indexes, String documentBeanID, OBUser user);
}
