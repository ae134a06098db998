/*
 * Names a group of analytical sections under its own code and label.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown.section;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GroupSectionDetails {

    private String code, label;
    /**
     * Holds section codes as plain strings, not Section objects, so matching them to a plan's
     * sections is left to callers.
     */
    private List<String> sectionCodes;

    public String getCode() { return code; }
    public void setCode(String p) { code = p; }
    public String getLabel() { return label; }
    public void setLabel(String p) { label = p; }
    public List<String> getSectionCodes() { return sectionCodes; }
    public void setSectionCodes(List<String> p) { sectionCodes = p; }
}
