package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.docData.Value;
import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an index with its regular expressions, tried in order, in the part of the document its limit position names. A zone
 * fixed by a user is read first.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class DocIndexExtractorImpl implements DocIndexExtractor {

    /** Where the value is looked for: the first or last match over all pages, or the first match of the first or last page. */
    public enum LIMIT_POSITION {
        FIRST_MATCH, LAST_MATCH, FIRST_PAGE, LAST_PAGE
    }

    private String id;
    private String name;
    private DocIndexType type = DocIndexType.TEXT;
    private LIMIT_POSITION limitPosition = LIMIT_POSITION.FIRST_MATCH;
    private List<AOBRegex> regexes = new ArrayList<>();

    public DocIndexExtractorImpl() {
    }

    public DocIndexExtractorImpl(String id, String name, DocIndexType type, LIMIT_POSITION limitPosition, List<AOBRegex> regexes) {
        this.id = id;
        this.name = name;
        this.type = type;
        this.limitPosition = limitPosition;
        this.regexes = regexes;
    }

    @Override
    public AIndexInfo extract(List<PageText> pages, Rectangle zone) {
        AIndexInfo info = new AIndexInfo(id, name, type, null);
        if (zone != null && zone.getPage() < pages.size()) {
            String text = pages.get(zone.getPage()).textIn(zone);
            if (!text.isEmpty()) {
                info.setValue(new Value(text, zone));
                return info;
            }
        }
        List<PageText> searched = pages;
        if (!pages.isEmpty() && limitPosition == LIMIT_POSITION.FIRST_PAGE) {
            searched = pages.subList(0, 1);
        } else if (!pages.isEmpty() && limitPosition == LIMIT_POSITION.LAST_PAGE) {
            searched = pages.subList(pages.size() - 1, pages.size());
        }
        for (AOBRegex regex : regexes) {
            Value found = null;
            for (PageText page : searched) {
                String text = page.getText();
                for (int[] span : regex.find(text)) {
                    found = new Value(text.substring(span[0], span[1]).trim(), page.rectangle(span[0], span[1]));
                    if (limitPosition != LIMIT_POSITION.LAST_MATCH) {
                        break;
                    }
                }
                if (found != null && limitPosition != LIMIT_POSITION.LAST_MATCH) {
                    break;
                }
            }
            if (found != null) {
                info.setValue(found);
                break;
            }
        }
        return info;
    }

    @Override
    public String getId() { return id; }
    public void setId(String p) { id = p; }
    public String getName() { return name; }
    public void setName(String p) { name = p; }
    @Override
    public DocIndexType getType() { return type; }
    public void setType(DocIndexType p) { type = p; }
    public LIMIT_POSITION getLimitPosition() { return limitPosition; }
    public void setLimitPosition(LIMIT_POSITION p) { limitPosition = p; }
    public List<AOBRegex> getRegexes() { return regexes; }
    public void setRegexes(List<AOBRegex> p) { regexes = p; }
    /** The script computing the index from the document's other indexes (WSScript.evaluateScriptIndex), or null. */
    private com.drarotro.easycapture.core.model.scripts.OBScriptedObj script;
    public com.drarotro.easycapture.core.model.scripts.OBScriptedObj getScript() { return script; }
    public void setScript(com.drarotro.easycapture.core.model.scripts.OBScriptedObj p) { script = p; }
}
