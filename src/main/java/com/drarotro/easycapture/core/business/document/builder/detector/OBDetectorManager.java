/*
 * Turns an ordered list of page texts into groups of page indexes, one group per document, by
 * checking every page against the delete and split rules of all detectors.
 */
package com.drarotro.easycapture.core.business.document.builder.detector;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OBDetectorManager {

    /**
     * The setter replaces null with an empty list, so split never meets a null list.
     */
    private List<Detector> detectors = new ArrayList<>();

    /** @return the pages (0-based) of each document the split makes; dropped pages belong to none */
    public List<List<Integer>> split(List<String> pageTexts) {
        List<List<Integer>> documents = new ArrayList<>();
        for (int p = 0; p < pageTexts.size(); p++) {
            String text = pageTexts.get(p);
            // Delete rules are checked first, so a page matching both kinds of rule is dropped and
            // starts no document.
            if (detectors.stream().anyMatch(d -> d.getDeleteRules().stream().anyMatch(r -> r.matches(text)))) {
                continue;
            }
            // The first kept page always opens a document. Example: pages 0 to 3, page 1 matching
            // a delete rule and page 2 a split rule give [[0], [2, 3]]. All pages deleted gives an
            // empty list. No detectors gives one document holding every page.
            if (documents.isEmpty() || detectors.stream().anyMatch(d -> d.getSplitRules().stream().anyMatch(r -> r.matches(text)))) {
                documents.add(new ArrayList<>());
            }
            documents.get(documents.size() - 1).add(p);
        }
        return documents;
    }

    public List<Detector> getDetectors() { return detectors; }
    public void setDetectors(List<Detector> p) { detectors = p == null ? new ArrayList<>() : p; }
}
