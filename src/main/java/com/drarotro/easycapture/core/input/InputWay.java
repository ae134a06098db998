package com.drarotro.easycapture.core.input;

import java.util.ArrayList;
import java.util.List;

import org.bson.codecs.pojo.annotations.BsonDiscriminator;

/**
 * The way a document came into capture, with the buyers it may belong to.
 */
@BsonDiscriminator
public abstract class InputWay {

    private List<String> buyerIDs = new ArrayList<>();

    public List<String> getBuyerIDs() { return buyerIDs; }
    public void setBuyerIDs(List<String> p) { buyerIDs = p; }
}
