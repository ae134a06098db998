/*
 * Extracts one index value from a document's page texts. extract first takes the text found inside
 * an optional zone. Only when that is empty does it try the regexes in order over the pages chosen
 * by limitPosition. PageText supplies the text and maps spans back to rectangles, and AOBRegex
 * supplies match spans. Defaults are type TEXT, FIRST_MATCH and an empty regex list.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.docData.Value;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.model.scripts.OBScriptedObj;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class DocIndexExtractorImpl implements DocIndexExtractor {

    /**
     * FIRST_PAGE and LAST_PAGE limit the search to one page and take the first match there.
     * LAST_MATCH keeps the last match of the first regex that matches anywhere. FIRST_MATCH
     * returns the first match found.
     */
    public enum LIMIT_POSITION {
        FIRST_MATCH, LAST_MATCH, FIRST_PAGE, LAST_PAGE
    }

    private String id;
    private String name;
    private DocIndexType type = DocIndexType.TEXT;
    private LIMIT_POSITION limitPosition = LIMIT_POSITION.FIRST_MATCH;
    private List<AOBRegex> regexes = new ArrayList<>();
    /**
     * Held for serialization; extract does not read it.
     */
    private OBScriptedObj script;

    public DocIndexExtractorImpl() {
    }

    public DocIndexExtractorImpl(String id, String name, DocIndexType type, LIMIT_POSITION limitPosition, List<AOBRegex> regexes) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.limitPosition = limitPosition;
        this.regexes = regexes;
    }

    public AIndexInfo extract(List<PageText> pages, Rectangle zone) {
        // A null zone, or a zone whose page is at or beyond the page count, yields empty zone
        // text.
        String zoneText = zone != null && zone.getPage() < pages.size() ? pages.get(zone.getPage()).textIn(zone) : "";
        // Empty zone text leaves the value null, which is the only case in which the regex loop
        // below runs.
        AIndexInfo info = new AIndexInfo(id, name, type, zoneText.isEmpty() ? null : new Value(zoneText, zone));
        int n = pages.size();
        // The n == 0 check keeps subList(0, 1) from throwing on an empty list. Example: 3 pages
        // with LAST_PAGE searches subList(2, 3), the last page only.
        List<PageText> searched = n == 0 ? pages : limitPosition == LIMIT_POSITION.FIRST_PAGE ? pages.subList(0, 1)
                : limitPosition == LIMIT_POSITION.LAST_PAGE ? pages.subList(n - 1, n) : pages;
        boolean last = limitPosition == LIMIT_POSITION.LAST_MATCH;
        // The loop stops at the first regex that set a value, so with LAST_MATCH later regexes are
        // never tried.
        for (int r = 0; r < regexes.size() && info.getValue() == null; r++) {
            for (PageText page : searched) {
                String text = page.getText();
                for (int[] span : regexes.get(r).find(text)) {
                    // The text is trimmed, but the rectangle covers the untrimmed span.
                    info.setValue(new Value(text.substring(span[0], span[1]).trim(), page.rectangle(span[0], span[1])));
                    // With LAST_MATCH, every later match overwrites the value, across all searched
                    // pages.
                    if (!last) {
                        return info;
                    }
                }
            }
        }
        // Reached with a null value when nothing matched, or with the last match under LAST_MATCH.
        return info;
    }

    public String getId() { return id; }
    public void setId(String p) { id = p; }
    public String getName() { return name; }
    public void setName(String p) { name = p; }
    public DocIndexType getType() { return type; }
    public void setType(DocIndexType p) { type = p; }
    public LIMIT_POSITION getLimitPosition() { return limitPosition; }
    public void setLimitPosition(LIMIT_POSITION p) { limitPosition = p; }
    public List<AOBRegex> getRegexes() { return regexes; }
    public void setRegexes(List<AOBRegex> p) { regexes = p; }
    public OBScriptedObj getScript() { return script; }
    public void setScript(OBScriptedObj p) { script = p; }
}
