/*
 * Holds one regular expression and returns the start and end offsets of its value in each match,
 * which callers cut from the text and map to page positions.
 */
package com.drarotro.easycapture.core.business.document.builder.extractor.obregex;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

/** The value found is the group named "value" if any, else the first group, else the whole match. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class AOBRegex {

    /**
     * Also used by DetectorRule, so page rules and extractors match with the same case and line
     * handling.
     */
    public static final int FLAGS = Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE | Pattern.MULTILINE;

    private String regex;

    public AOBRegex() {
    }

    public AOBRegex(String regex) {
        this.regex = regex;
    }

    public List<int[]> find(String text) {
        List<int[]> spans = new ArrayList<>();
        // The pattern is compiled again on each call.
        var m = Pattern.compile(regex, FLAGS).matcher(text);
        // A named group is detected by the literal text "(?<value>" in the pattern.
        boolean named = regex.contains("(?<value>");
        while (m.find()) {
            // Example: a pattern with no groups uses group 0, the whole match; any groups at all
            // select group 1.
            int group = Math.min(1, m.groupCount());
            int start = named ? m.start("value") : m.start(group);
            // start is -1 when the chosen group did not take part in the match, and such matches
            // are skipped.
            if (start >= 0) {
                spans.add(new int[] { start, named ? m.end("value") : m.end(group) });
            }
        }
        return spans;
    }

    public String getRegex() { return regex; }
    public void setRegex(String p) { regex = p; }
}
