package com.drarotro.common.utils;

import java.util.Arrays;
import java.util.List;

public enum ProgressionIndicatorType {
    Interpretation, Template;

    public static final String ALL_INDICATORS = "ALL_INDICATORS";

    public static ProgressionIndicatorType getFromValue(String value) {
        return Arrays.stream(values()).filter(t -> t.name().equalsIgnoreCase(value)).findFirst().orElse(null);
    }

    /**
     * @return the types a value concerns: all of them for ALL_INDICATORS, the named one, or none
     */
    public static List<ProgressionIndicatorType> getConcernFromValue(String value) {
        if (ALL_INDICATORS.equalsIgnoreCase(value)) {
            return Arrays.asList(values());
        }
        ProgressionIndicatorType type = getFromValue(value);
        return type == null ? List.of() : List.of(type);
    }
}
