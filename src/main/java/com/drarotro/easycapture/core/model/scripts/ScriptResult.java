package com.drarotro.easycapture.core.model.scripts;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.List;

/** The value of a script's last statement, the lines it logged, and its error when it failed. */
@JsonIgnoreProperties(ignoreUnknown = true)
@JsonAutoDetect(fieldVisibility = JsonAutoDetect.Visibility.ANY)
public class ScriptResult {

    private JsonNode result;
    private List<String> logs = new ArrayList<>();
    private String error;

    public static ScriptResult failure(String error) {
        ScriptResult r = new ScriptResult();
        r.error = error;
        return r;
    }
}
