/*
 * Evaluates JavaScript, either on a connected gateway or in the server with Nashorn. Both report
 * script failures inside a ScriptResult. evaluateScriptIndex finds the document, buyer, third
 * party and template, picks the script of the requested index and passes it to evaluateSourceCode
 * at HIGH priority. Server runs go through the heavy-task executor, with one engine per thread,
 * and wrap the script in RUNNER so that it answers as JSON. Gateway runs send an Evaluate message
 * and wait at most 30 seconds.
 */
package com.drarotro.easycapture.core.services.scripting;

import com.drarotro.easycapture.context.HostContext;
import com.drarotro.easycapture.core.actors.context.gateway.GatewayActor;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskExecutor;
import com.drarotro.easycapture.core.actors.heavytask.HeavyTaskPriority;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.drarotro.easycapture.core.model.scripts.ScriptIndexParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptParameters;
import com.drarotro.easycapture.core.model.scripts.ScriptResult;
import com.drarotro.easycapture.core.model.users.OBUser;
import com.drarotro.easycapture.core.services.corporate.IBuyerServiceFactory;
import com.drarotro.easycapture.core.services.corporate.thirdpart.IThirdPartServiceFactory;
import com.drarotro.easycapture.core.services.template.IAssociatedTemplateServiceFactory;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.inject.Inject;
import com.google.inject.assistedinject.Assisted;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.TimeUnit;

import javax.script.ScriptEngine;

import org.openjdk.nashorn.api.scripting.NashornScriptEngineFactory;

import play.libs.Json;

public class ScriptService implements IScriptService {

    /** Binds the parameters as globals, gives the script log() and console.log(), and answers {result, logs, error} as JSON. */
    private static final String RUNNER = "var __logs = []; function log(m) { __logs.push(String(m)); } var console = { log: log };"
            + "(function (p) { for (var k in p) this[k] = p[k]; })(JSON.parse(__parameters));"
            + "var __answer = { logs: __logs };"
            + "try { var __value = eval(__script); __answer.result = __value === undefined ? null : __value; }"
            + "catch (e) { __answer.error = String(e); }"
            + "JSON.stringify(__answer);";

    /**
     * Each executor thread builds its own engine on first use, so calls on different threads never
     * share an engine. "--no-java" keeps scripts from reaching Java classes.
     */
    private static final ThreadLocal<ScriptEngine> ENGINES = ThreadLocal.withInitial(() -> new NashornScriptEngineFactory().getScriptEngine("--no-java"));

    private final HostContext hostContext;
    private final HeavyTaskExecutor heavyTasks;
    private final DocumentBeanDaoFactory documents;
    private final IBuyerServiceFactory buyers;
    private final IThirdPartServiceFactory thirdParts;
    private final IAssociatedTemplateServiceFactory templates;

    @Inject
    public ScriptService(@Assisted HostContext hostContext, HeavyTaskExecutor heavyTasks, DocumentBeanDaoFactory documents, IBuyerServiceFactory buyers,
                         IThirdPartServiceFactory thirdParts, IAssociatedTemplateServiceFactory templates) {
        this.hostContext = hostContext;
        this.heavyTasks = heavyTasks;
        this.documents = documents;
        this.buyers = buyers;
        this.thirdParts = thirdParts;
        this.templates = templates;
    }

    @Override
    public CompletionStage<ScriptResult> evaluateSourceCode(OBScriptedObj scriptedObj, ScriptParameters parameters, HeavyTaskPriority priority) {
        // The parameters are converted once and used by both the gateway and the server path.
        JsonNode json = Json.toJson(parameters);
        // Only GATEWAY goes to a gateway; any other value runs in the server, on a thread chosen
        // by heavyTasks at the given priority.
        return scriptedObj.getEngine() == OBJSEngine.GATEWAY ? evaluateByGateway(scriptedObj, json) : CompletableFuture.supplyAsync(() -> {
            try {
                var engine = ENGINES.get();
                // Fresh bindings on each call keep globals set by one script, such as parameters
                // and __logs, out of the next run on the same engine.
                var bindings = engine.createBindings();
                bindings.put("__script", scriptedObj.getScript());
                // Passed as a JSON string and parsed inside RUNNER, so the script sees plain
                // JavaScript values.
                bindings.put("__parameters", json.toString());
                // Errors thrown by the script land in the error field. Java-side errors, such as a
                // failed eval or JSON mapping, become a failure with the exception message.
                return Json.fromJson(Json.parse((String) engine.eval(RUNNER, bindings)), ScriptResult.class);
            } catch (Exception e) {
                return ScriptResult.failure(e.getMessage());
            }
        }, task -> heavyTasks.execute(priority, task));
    }

    @Override
    public CompletionStage<ScriptResult> evaluateScriptIndex(int idUnit, String buyerID, String thirdPartID, String parentTemplateID,
                                                             String indexID, List<AIndexInfo> indexes, String documentBeanID, OBUser user) {
        var document = documents.create(hostContext).getByIdWithoutRPages(documentBeanID);
        // A missing document and one whose buyer the user cannot access give the same message. A
        // document without a buyer passes.
        if (document == null || document.getBuyer() != null && !user.canAccessBuyer(document.getBuyer().getIdString())) {
            return failure("Unknown document " + documentBeanID);
        }
        // A null id falls back to the document's own buyer, and the same holds for the third party
        // on the next line.
        var buyer = buyerID == null ? document.getBuyer() : buyers.create(hostContext).getBuyerByID(buyerID);
        var thirdPart = thirdPartID == null ? document.getThirdPart() : thirdParts.create(hostContext).getThirdPartById(thirdPartID);
        var template = templates.create(hostContext).loadTemplate(parentTemplateID, buyer, thirdPart);
        // Takes the first index with the requested id that has a script. With no template, or no
        // such index, the failure below is returned.
        OBScriptedObj script = template == null ? null : template.getIndexes().stream().filter(i -> indexID.equals(i.getId()))
                .map(DocIndexExtractorImpl::getScript).filter(Objects::nonNull).findFirst().orElse(null);
        if (script == null) {
            return failure("No script for index " + indexID + " in template " + parentTemplateID);
        }
        var parameters = new ScriptIndexParameters(idUnit, buyer, thirdPart, document, indexes);
        // The user is carried in the parameters, so it reaches the script with the rest of them.
        parameters.setUser(user);
        return evaluateSourceCode(script, parameters, HeavyTaskPriority.HIGH);
    }

    private static CompletionStage<ScriptResult> failure(String error) {
        return CompletableFuture.completedFuture(ScriptResult.failure(error));
    }

    private CompletionStage<ScriptResult> evaluateByGateway(OBScriptedObj scriptedObj, JsonNode parameters) {
        // Gateway ids are tried in list order, and the first one found connected is used.
        var gateway = scriptedObj.getIdGateway().stream().map(GatewayActor.connected(hostContext)::get)
                .filter(Objects::nonNull).findFirst().orElse(null);
        if (gateway == null) {
            return failure("No connected gateway among " + scriptedObj.getIdGateway());
        }
        // The Evaluate message also serves as the future that the gateway's answer completes.
        var answer = new GatewayActor.Evaluate(Json.newObject().put("name", scriptedObj.getName()).put("script", scriptedObj.getScript())
                .set("parameters", parameters));
        gateway.actor.tell(answer);
        // A timeout, a gateway failure or an answer that cannot be mapped to ScriptResult all give
        // the same "no answer" failure.
        return answer.orTimeout(30, TimeUnit.SECONDS).thenApply(a -> Json.fromJson(a, ScriptResult.class))
                .exceptionally(e -> ScriptResult.failure("Gateway " + gateway.id + " gave no answer in 30 s"));
    }
}
