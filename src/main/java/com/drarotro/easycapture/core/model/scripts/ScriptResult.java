package com.drarotro.easycapture.core.model.scripts;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The value of a script's last statement, the lines it logged, and its error when it failed.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ScriptResult {

    private JsonNode result;
    private List<String> logs = new ArrayList<>();
    private String error;

    public static ScriptResult failure(String error) {
        ScriptResult r = new ScriptResult();
        r.setError(error);
        return r;
    }

    public JsonNode getResult() { return result; }
    public void setResult(JsonNode result) { this.result = result; }
    public List<String> getLogs() { return logs; }
    public void setLogs(List<String> logs) { this.logs = logs; }
    public String getError() { return error; }
    public void setError(String error) { this.error = error; }
}
