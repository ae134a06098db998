package com.drarotro.easycapture.core.business.document.builder.detector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * The detectors a smart split applies to each page, in order.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OBDetectorManager {

    private List<Detector> detectors = new ArrayList<>();

    public OBDetectorManager() {
    }

    public OBDetectorManager(List<Detector> detectors) {
        this.detectors = detectors;
    }

    /**
     * @param pageTexts the text of each page
     * @return the pages (0-based) of each document the split makes; dropped pages belong to none
     */
    public List<List<Integer>> split(List<String> pageTexts) {
        List<List<Integer>> documents = new ArrayList<>();
        List<Integer> current = new ArrayList<>();
        for (int p = 0; p < pageTexts.size(); p++) {
            String text = pageTexts.get(p);
            if (detectors.stream().anyMatch(d -> d.getDeleteRules().stream().anyMatch(r -> r.matches(text)))) {
                continue;
            }
            if (!current.isEmpty() && detectors.stream().anyMatch(d -> d.getSplitRules().stream().anyMatch(r -> r.matches(text)))) {
                documents.add(current);
                current = new ArrayList<>();
            }
            current.add(p);
        }
        if (!current.isEmpty()) {
            documents.add(current);
        }
        return documents;
    }

    public List<Detector> getDetectors() { return detectors; }
    public void setDetectors(List<Detector> p) { detectors = p == null ? new ArrayList<>() : p; }
}
