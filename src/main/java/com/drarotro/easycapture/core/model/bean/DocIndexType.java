package com.drarotro.easycapture.core.model.bean;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

/**
 * Type of an extracted index. IDENTIFIER is internal, not an output type: the index telling where the third party was recognised.
 */
public enum DocIndexType {
    TEXT, DATE, AMOUNT, NUMBER, CURRENCY, IDENTIFIER(true);

    private final boolean internal;

    DocIndexType() {
        this(false);
    }

    DocIndexType(boolean internal) {
        this.internal = internal;
    }

    public static List<DocIndexType> getRealTypes() {
        return Arrays.stream(values()).filter(t -> !t.internal).collect(Collectors.toList());
    }
}
