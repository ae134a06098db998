/*
 * A single analytical section, a code with its label; GroupSectionDetails refers to sections by
 * this code only.
 */
package com.drarotro.easycapture.core.accounting.analyticalBreakdown;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class Section {

    private String code, label;

    public String getCode() { return code; }
    public void setCode(String p) { code = p; }
    public String getLabel() { return label; }
    public void setLabel(String p) { label = p; }
}
