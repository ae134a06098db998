/*
 * A generic key and value pair; the no-argument constructor and the setters let Jackson build it,
 * and unknown JSON properties are skipped.
 */
package com.drarotro.easycapture.core.accounting.template.export;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class OBPairValue<K, V> {

    private K key;
    private V value;

    public OBPairValue() {
    }

    public OBPairValue(K pKey, V pValue) {
        key = pKey;
        value = pValue;
    }

    public K getKey() { return key; }
    public void setKey(K pKey) { key = pKey; }
    public V getValue() { return value; }
    public void setValue(V pValue) { value = pValue; }
}
