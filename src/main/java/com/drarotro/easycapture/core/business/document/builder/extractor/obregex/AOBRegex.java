package com.drarotro.easycapture.core.business.document.builder.extractor.obregex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A regular expression locating an index value: the group named "value" if any, else the first group, else the whole match.
 * Matching ignores case; ^ and $ match at line ends.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AOBRegex {

    private String regex;

    public AOBRegex() {
    }

    public AOBRegex(String regex) {
        this.regex = regex;
    }

    /**
     * @return the [start, end[ spans of the values found in the text, in order
     */
    public List<int[]> find(String text) {
        List<int[]> spans = new ArrayList<>();
        Matcher m = Pattern.compile(regex, Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE).matcher(text);
        boolean named = regex.contains("(?<value>");
        while (m.find()) {
            int group = named ? -1 : Math.min(1, m.groupCount());
            int start = named ? m.start("value") : m.start(group);
            if (start >= 0) {
                spans.add(new int[] { start, named ? m.end("value") : m.end(group) });
            }
        }
        return spans;
    }

    public String getRegex() { return regex; }
    public void setRegex(String p) { regex = p; }
}
