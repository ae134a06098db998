/*
 * Holder of a key, an update ID and an untyped value. All three are set once in the constructor
 * and exposed as public final fields, and the value is never checked.
 */
package com.drarotro.easycapture.core.business.document.builder.updatemessage;

public class IndexUpdateMessage {

    public final IndexUpdateMessageKey indexUpdateMessageKey;
    public final String indexUpdateId;
    public final Object value;

    public IndexUpdateMessage(IndexUpdateMessageKey indexUpdateMessageKey, String indexUpdateId, Object value) {
        this.indexUpdateMessageKey = indexUpdateMessageKey;
        this.indexUpdateId = indexUpdateId;
        this.value = value;
    }
}
