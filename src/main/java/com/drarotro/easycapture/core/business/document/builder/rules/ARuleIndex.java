/*
 * Base of rules that test a page's text. Jackson picks the subclass from the "ruleType" property,
 * and both "DETECTOR" and a missing property give DetectorRule.
 */
package com.drarotro.easycapture.core.business.document.builder.rules;

import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonSubTypes;
import com.fasterxml.jackson.annotation.JsonTypeInfo;

@JsonIgnoreProperties(ignoreUnknown = true)
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "ruleType", defaultImpl = DetectorRule.class)
@JsonSubTypes(@JsonSubTypes.Type(value = DetectorRule.class, name = "DETECTOR"))
public abstract class ARuleIndex {

    /**
     * Implemented by DetectorRule, which OBDetectorManager calls once per page and rule.
     */
    public abstract boolean matches(String text);
}
