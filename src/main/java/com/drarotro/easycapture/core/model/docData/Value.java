/*
 * A text value read from a document with the rectangle it came from; rectangle is a public field
 * with no accessor, unlike text.
 */
package com.drarotro.easycapture.core.model.docData;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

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

    public String getText() { return text; }
    public void setText(String p) { text = p; }
}
