/*
 * A keyword read from JSON: Jackson builds the nested TemplateKeyword whenever the interface is
 * asked for, and that class skips unknown properties and exposes the keyword through getter and
 * setter.
 */
package com.drarotro.easycapture.core.model.part.keyword.interfaces;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.databind.annotation.JsonDeserialize;

@JsonDeserialize(as = ITemplateKeyword.TemplateKeyword.class)
public interface ITemplateKeyword {

    String getKeyword();

    @JsonIgnoreProperties(ignoreUnknown = true)
    class TemplateKeyword implements ITemplateKeyword {

        private String keyword;

        @Override
        public String getKeyword() { return keyword; }
        public void setKeyword(String p) { keyword = p; }
    }
}
