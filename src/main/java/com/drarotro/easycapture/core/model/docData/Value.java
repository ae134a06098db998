package com.drarotro.easycapture.core.model.docData;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * A text read on a document with the zone of the page where it was read.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Value {

    private String text;
    public Rectangle rectangle;

    public Value() {
    }

    public Value(String text, Rectangle rectangle) {
        this.text = text;
        this.rectangle = rectangle;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }
}
