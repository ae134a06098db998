/*
 * Holds a custom type's name; Jackson ignores unknown JSON properties when reading it.
 */
package com.drarotro.easycapture.core.template;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class CustomType {

    private String name;

    public String getName() { return name; }
    public void setName(String p) { name = p; }
}
