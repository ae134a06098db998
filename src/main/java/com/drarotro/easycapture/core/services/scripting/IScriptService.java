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

    /** By the first connected gateway it names for GATEWAY, else in the server as a heavy task; errors come in the result. */
    CompletionStage<ScriptResult> evaluateSourceCode(OBScriptedObj scriptedObj, ScriptParameters parameters, HeavyTaskPriority priority);

    CompletionStage<ScriptResult> evaluateScriptIndex(int idUnit, String buyerID, String thirdPartID, String parentTemplateID,
                                                      String indexID, List<AIndexInfo> indexes, String documentBeanID, OBUser user);
}
