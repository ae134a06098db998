package com.drarotro.easycapture.core.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl.LIMIT_POSITION;
import com.drarotro.easycapture.core.business.document.builder.PageText;
import com.drarotro.easycapture.core.business.document.builder.detector.Detector;
import com.drarotro.easycapture.core.business.document.builder.detector.OBDetectorManager;
import com.drarotro.easycapture.core.business.document.builder.extractor.obregex.AOBRegex;
import com.drarotro.easycapture.core.business.document.builder.rules.detector.DetectorRule;
import com.drarotro.easycapture.core.business.document.builder.updatemessage.IndexUpdateMessage;
import com.drarotro.easycapture.core.business.flatDetections.FlatDocumentIndexes;
import com.drarotro.easycapture.core.business.flatDetections.index.AIndexInfo;
import com.drarotro.easycapture.core.model.bean.DocIndexType;
import com.drarotro.easycapture.core.model.docData.Value;
import com.drarotro.easycapture.core.model.part.ThirdPart;
import com.drarotro.easycapture.core.model.part.keyword.interfaces.ITemplateKeyword;
import com.drarotro.easycapture.core.template.Template;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import controllers.serializer.UpdateIndexMessageDeserializer;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

public class ExtractionRulesTest {

    static PageText page(int n, String text) {
        PageText page = new PageText(n);
        page.append(text, null);
        return page;
    }

    static String extract(LIMIT_POSITION position, String regex, PageText... pages) {
        Value v = new DocIndexExtractorImpl("total", "Total", DocIndexType.AMOUNT, position, List.of(new AOBRegex(regex))).extract(List.of(pages), null)
                .getValue();
        return v == null ? null : v.getText();
    }

    @Test
    public void limitPositionAndGroups() {
        PageText p0 = page(0, "Total: 10,00\nTotal: 20,00"), p1 = page(1, "Total: 30,00");
        String regex = "total\\s*:\\s*([\\d,]+)";
        assertEquals("10,00", extract(LIMIT_POSITION.FIRST_MATCH, regex, p0, p1));
        assertEquals("30,00", extract(LIMIT_POSITION.LAST_MATCH, regex, p0, p1));
        assertEquals("10,00", extract(LIMIT_POSITION.FIRST_PAGE, regex, p0, p1));
        assertEquals("30,00", extract(LIMIT_POSITION.LAST_PAGE, regex, p0, p1));
        assertEquals("20", extract(LIMIT_POSITION.FIRST_MATCH, "(total): (?<value>20)", p0, p1));
        assertNull(extract(LIMIT_POSITION.FIRST_PAGE, "30,00", p0, p1));
    }

    @Test
    public void dateAndAmountFormats() {
        assertEquals("2024-03-15", AIndexInfo.formatDate("15/03/2024"));
        assertEquals("2024-03-15", AIndexInfo.formatDate("15 mars 2024"));
        assertEquals("2024-03-15", AIndexInfo.formatDate("March 15, 2024"));
        assertNull(AIndexInfo.formatDate("31/02/2024"));
        assertEquals("1234.56", AIndexInfo.formatAmount("1 234,56"));
        assertEquals("1234.56", AIndexInfo.formatAmount("1,234.56"));
        assertEquals("1234.00", AIndexInfo.formatAmount("1,234"));
        assertEquals("12.50", AIndexInfo.formatAmount("12,5"));
        assertEquals("-12.00", AIndexInfo.formatAmount("-12,00 €"));
        assertNull(AIndexInfo.formatAmount("n/a"));
        AIndexInfo currency = new AIndexInfo("c", "c", DocIndexType.CURRENCY, new Value("€", null));
        currency.format();
        assertEquals("EUR", currency.getFormattedValue());
        assertFalse(DocIndexType.getRealTypes().contains(DocIndexType.IDENTIFIER));
    }

    @Test
    public void thirdPartIdentifierIgnoresSeparatorsButNotLongerNumbers() {
        AOBRegex vat = ThirdPart.identifierRegex("FR 12 345 678 901");
        assertEquals(1, vat.find("TVA: FR12-345.678901 ").size());
        assertTrue(vat.find("FR123456789012").isEmpty());
    }

    static FlatDocumentIndexes indexes(String number, String total) {
        FlatDocumentIndexes f = new FlatDocumentIndexes();
        f.setIndexes(new ArrayList<>(List.of(new AIndexInfo("number", "n", DocIndexType.TEXT, new Value(number, null)),
                new AIndexInfo("total", "t", DocIndexType.AMOUNT, new Value(total, null)))));
        f.formatIndexes();
        return f;
    }

    @Test
    public void duplicateMatchUsesFormattedValues() {
        assertTrue(indexes("INV-1", "1 200,00").sameIndexes(indexes("INV-1", "1200.00")));
        assertFalse(indexes("INV-1", "1 200,00").sameIndexes(indexes("INV-2", "1200.00")));
        assertFalse(new FlatDocumentIndexes().sameIndexes(new FlatDocumentIndexes()));
    }

    @Test
    public void smartSplitRules() {
        OBDetectorManager manager = new OBDetectorManager(List.of(new Detector(List.of(new DetectorRule("^invoice")), List.of(new DetectorRule("separator")))));
        assertEquals(List.of(List.of(0, 1), List.of(3)), manager.split(List.of("Invoice A", "page 2", "SEPARATOR", "Invoice B")));
        assertEquals(List.of(List.of(1)), manager.split(List.of("separator", "more of it")));
    }

    @Test
    public void updateMessagesAreReadable() throws Exception {
        ObjectMapper mapper = new ObjectMapper().registerModule(new SimpleModule().addDeserializer(IndexUpdateMessage.class,
                new UpdateIndexMessageDeserializer(IndexUpdateMessage.class)));
        String[] messages = { "{'indexUpdateMessageKey':'ADD_INDEX','indexUpdateId':1,'value':{'id':'n','type':'DATE','regexes':[{'regex':'x'}]}}",
                "{'indexUpdateMessageKey':'ADD_RULE','indexUpdateId':'n','value':{'regex':'x'}}",
                "{'indexUpdateMessageKey':'TEMPLATE_KEYWORD_CHANGE','indexUpdateId':'n','value':[{'keyword':'k'}]}",
                "{'indexUpdateMessageKey':'TEMPLATE_OVERRIDE_ALL','indexUpdateId':'n','value':{'id':'65f0a0a0a0a0a0a0a0a0a0a0','parentID':'p','indexes':[]}}",
                "{'indexUpdateMessageKey':'CHANGE_LIMIT_POSITION','indexUpdateId':'n','value':'LAST_PAGE'}" };
        List<Object> values = new ArrayList<>();
        for (String m : messages) {
            values.add(mapper.readValue(m.replace('\'', '"'), IndexUpdateMessage.class).getValue());
        }
        assertEquals(DocIndexType.DATE, ((DocIndexExtractorImpl) values.get(0)).getType());
        assertTrue(((DetectorRule) values.get(1)).matches("X"));
        assertEquals("k", ((ITemplateKeyword[]) values.get(2))[0].getKeyword());
        assertEquals("65f0a0a0a0a0a0a0a0a0a0a0", ((Template) values.get(3)).getIdString());
        assertEquals(LIMIT_POSITION.LAST_PAGE, values.get(4));
    }
}
