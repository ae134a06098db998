/*
 * Rule that matches when its regex is found anywhere in the text, using the same flags as
 * AOBRegex.
 */
package com.drarotro.easycapture.core.business.document.builder.rules.detector;

import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;

import java.util.regex.Pattern;

public class DetectorRule extends ARuleIndex {

    private String regex;

    @Override
    public boolean matches(String text) {
        // A null or empty regex never matches, nor does null text. The pattern is compiled on
        // every call.
        return regex != null && !regex.isEmpty() && text != null && Pattern.compile(regex, AOBRegex.FLAGS).matcher(text).find();
    }

    public String getRegex() { return regex; }
    public void setRegex(String p) { regex = p; }
}
