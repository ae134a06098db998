package com.drarotro.easycapture.core.business.document.builder.updatemessage;

public class IndexUpdateMessage {

    private final IndexUpdateMessageKey indexUpdateMessageKey;
    private final String indexUpdateId;
    private final Object value;

    public IndexUpdateMessage(IndexUpdateMessageKey indexUpdateMessageKey, String indexUpdateId, Object value) {
        this.indexUpdateMessageKey = indexUpdateMessageKey;
        this.indexUpdateId = indexUpdateId;
        this.value = value;
    }

    public IndexUpdateMessageKey getIndexUpdateMessageKey() { return indexUpdateMessageKey; }
    public String getIndexUpdateId() { return indexUpdateId; }
    public Object getValue() { return value; }
}
