/*
 * Abstract base of the input ways. The BSON discriminator stores the concrete class, so each
 * subclass decodes back to its own type.
 */
package com.drarotro.easycapture.core.input;

import java.util.ArrayList;
import java.util.List;

import org.bson.codecs.pojo.annotations.BsonDiscriminator;

@BsonDiscriminator
public abstract class InputWay {

    private List<String> buyerIDs = new ArrayList<>();

    public List<String> getBuyerIDs() { return buyerIDs; }
    public void setBuyerIDs(List<String> p) { buyerIDs = p; }
}
