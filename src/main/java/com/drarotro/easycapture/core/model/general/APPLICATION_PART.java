/*
 * Application areas named in settings; of, used by Jackson, compares exact case-sensitive names,
 * so "accounting" or null also becomes null.
 */
package com.drarotro.easycapture.core.model.general;

import com.fasterxml.jackson.annotation.JsonCreator;

import java.util.Arrays;

public enum APPLICATION_PART {
    VIDEOCODAGE, ACCOUNTING, TEMPLATE;

    /** Reads an unknown value as null. */
    @JsonCreator
    public static APPLICATION_PART of(String name) {
        return Arrays.stream(values()).filter(part -> part.name().equals(name)).findFirst().orElse(null);
    }
}
