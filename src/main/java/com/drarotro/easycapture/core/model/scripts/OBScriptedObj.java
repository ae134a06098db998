/*
 * A plain bean for a stored script: the no-argument constructor starts with an empty gateway list
 * and the SERVER engine, while the full constructor takes all four values as given.
 */
package com.drarotro.easycapture.core.model.scripts;

import com.drarotro.easycapture.core.services.scripting.OBJSEngine;

import java.util.ArrayList;
import java.util.List;

/** A named Javascript source, the engine that evaluates it and, for GATEWAY, the gateways to use in order. */
public class OBScriptedObj {

    private String name;
    private String script;
    private List<String> idGateway = new ArrayList<>();
    private OBJSEngine engine = OBJSEngine.SERVER;

    public OBScriptedObj() {
    }

    public OBScriptedObj(String name, String script, List<String> idGateway, OBJSEngine engine) {
        this.name = name;
        this.script = script;
        // Stored as passed: the caller's list is shared, and a null argument replaces the empty
        // default, so getIdGateway can then return null.
        this.idGateway = idGateway;
        this.engine = engine;
    }

    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public String getScript() { return script; }
    public void setScript(String script) { this.script = script; }
    public List<String> getIdGateway() { return idGateway; }
    public void setIdGateway(List<String> idGateway) { this.idGateway = idGateway; }
    public OBJSEngine getEngine() { return engine; }
    public void setEngine(OBJSEngine engine) { this.engine = engine; }
}
