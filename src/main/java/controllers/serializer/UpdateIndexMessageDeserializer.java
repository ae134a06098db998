/*
 * Decodes an IndexUpdateMessage from JSON of the form {"indexUpdateMessageKey": ...,
 * "indexUpdateId": ..., "value": ...}. The whole object is read into a tree first, the key is
 * bound to the IndexUpdateMessageKey enum and the id is taken as text. The key then decides which
 * Java type the "value" node is bound to, and the three parts go to the IndexUpdateMessage
 * constructor. Keys with no case of their own fall back to an untyped Object read.
 */
package controllers.serializer;

import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.drarotro.easycapture.core.accounting.entries.Meaning;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractor;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.detector.Detector;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.ARuleIndex;
import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.drarotro.easycapture.core.business.document.builder.sorter.ArticleDirection;
import com.drarotro.easycapture.core.business.document.builder.transcoder.TranscodTransport;
import com.drarotro.easycapture.core.business.document.builder.transcoder.override.DYNAMIC_LINK_TYPE;
import com.drarotro.easycapture.core.business.document.builder.type.DisplayState;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessageKey;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.services.scripting.OBJSEngine;
import com.drarotro.easycapture.core.template.CustomType;
import com.drarotro.easycapture.core.template.Template;

import java.io.IOException;

public class UpdateIndexMessageDeserializer extends StdDeserializer<IndexUpdateMessage> {

    public UpdateIndexMessageDeserializer(Class<IndexUpdateMessage> t) {
        super(t);
    }

    @Override
    public IndexUpdateMessage deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
        if (p == null) {
            // A null parser gives a null message rather than an exception.
            return null;
        } else {
            // A fresh mapper with Jackson defaults is created on each call and does the nested
            // reads. Modules and features set on the calling mapper, such as case-insensitive
            // properties or the Scala module, are not applied to the key or the value.
            ObjectMapper mapper = new ObjectMapper();
            // Reads the complete current object from the parser, so the three fields can appear in
            // any order.
            JsonNode jsonNode = p.readValueAsTree();
            // The key is bound by enum constant name, so "ADD_REGEX" becomes ADD_REGEX.
            IndexUpdateMessageKey messageKey = mapper.reader().forType(IndexUpdateMessageKey.class).readValue(jsonNode.get("indexUpdateMessageKey"));
            // get returns null when "indexUpdateId" is absent, and asText on that null throws a
            // NullPointerException, so the field is required; a numeric id such as 42 becomes
            // "42".
            String indexID = jsonNode.get("indexUpdateId").asText();
            // Keys are grouped by payload type. For example,
            // {"indexUpdateMessageKey":"CHANGE_OUTPUT_TYPE","indexUpdateId":"i1","value":...}
            // binds value as DocIndexType, and ADD_REGEX and REMOVE_REGEX both bind it as
            // AOBRegex.
            switch (messageKey) {
                case ADD_REGEX:
                case REMOVE_REGEX:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(AOBRegex.class).readValue(jsonNode.get("value")));
                case OVERRIDE_ALL:
                case ADD_INDEX:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(DocIndexExtractor.class).readValue(jsonNode.get("value")));
                case ADD_RULE:
                case REMOVE_RULE:
                case CHANGE_DEFAULT_RULE:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(ARuleIndex.class).readValue(jsonNode.get("value")));
                case ADD_TRANSCOD:
                case REMOVE_TRANSCOD:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(TranscodTransport.class).readValue(jsonNode.get("value")));
                case EDIT_DETECTOR:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(Detector.class).readValue(jsonNode.get("value")));
                case TEMPLATE_SPLIT_RULE_CHANGE:
                case TEMPLATE_DELETE_RULE_CHANGE:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(DetectorRule.class).readValue(jsonNode.get("value")));
                case CHANGE_LIMIT_POSITION:
                    // The limit position is a type nested in DocIndexExtractorImpl, not in the
                    // DocIndexExtractor used for ADD_INDEX.
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(DocIndexExtractorImpl.LIMIT_POSITION.class).readValue(jsonNode.get("value")));
                case CHANGE_OUTPUT_TYPE:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(DocIndexType.class).readValue(jsonNode.get("value")));
                case CHANGE_ARTICLE_DIRECTION:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(ArticleDirection.class).readValue(jsonNode.get("value")));
                case CHANGE_TRANSCOD_DYNAMIC_MEANING:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(Meaning.class).readValue(jsonNode.get("value")));
                case CHANGE_TRANSCOD_DYNAMIC_TYPE:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(DYNAMIC_LINK_TYPE.class).readValue(jsonNode.get("value")));
                case CHANGE_DISPLAY_TYPE:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(DisplayState.class).readValue(jsonNode.get("value")));
                case TEMPLATE_KEYWORD_CHANGE:
                    // Bound as an array, so value must be a JSON array whose elements each bind to
                    // ITemplateKeyword.
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(ITemplateKeyword[].class).readValue(jsonNode.get("value")));
                case TEMPLATE_CUSTOMTYPE:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(CustomType.class).readValue(jsonNode.get("value")));
                case TEMPLATE_OVERRIDE_ALL:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(Template.class).readValue(jsonNode.get("value")));
                case CHANGE_JS_ENGINE:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(OBJSEngine.class).readValue(jsonNode.get("value")));
                // Untyped binding gives maps, lists, strings, numbers, booleans or null, so
                // consumers of other keys must handle those raw shapes.
                default:
                    return new IndexUpdateMessage(messageKey, indexID, mapper.reader().forType(Object.class).readValue(jsonNode.get("value")));
            }
        }
    }

}
