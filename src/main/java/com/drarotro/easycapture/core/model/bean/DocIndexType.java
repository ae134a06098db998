package com.drarotro.easycapture.core.model.bean;

import java.util.List;
import java.util.stream.Stream;

/** IDENTIFIER is internal: the index telling where the third party was recognised. */
public enum DocIndexType {
    TEXT, DATE, AMOUNT, NUMBER, CURRENCY, IDENTIFIER;

    public static List<DocIndexType> getRealTypes() {
        return Stream.of(values()).filter(t -> t != IDENTIFIER).toList();
    }
}
