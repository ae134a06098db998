package com.drarotro.easycapture.core.business.document.builder.detector;

import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/** Page rules of a smart split: a page matching a split rule starts a new document, a page matching a delete rule is dropped. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Detector {

    private List<DetectorRule> splitRules = new ArrayList<>();
    private List<DetectorRule> deleteRules = new ArrayList<>();

    public List<DetectorRule> getSplitRules() { return splitRules; }
    public void setSplitRules(List<DetectorRule> p) { splitRules = p == null ? new ArrayList<>() : p; }
    public List<DetectorRule> getDeleteRules() { return deleteRules; }
    public void setDeleteRules(List<DetectorRule> p) { deleteRules = p == null ? new ArrayList<>() : p; }
}
