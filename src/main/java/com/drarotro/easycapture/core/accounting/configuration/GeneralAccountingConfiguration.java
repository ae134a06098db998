/*
 * Two accounting display settings with defaults; @JsonProperty lets Jackson map the private fields
 * without accessors.
 */
package com.drarotro.easycapture.core.accounting.configuration;

import com.fasterxml.jackson.annotation.JsonProperty;

public class GeneralAccountingConfiguration {

    @JsonProperty
    private String dateFormat = "dd/MM/yyyy";
    @JsonProperty
    private String decimalSeparator = ".";
}
