package com.drarotro.easycapture.core.business;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl;
import com.drarotro.easycapture.core.business.document.builder.DocIndexExtractorImpl.LIMIT_POSITION;
import com.drarotro.easycapture.core.business.document.builder.PageText;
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

import controllers.serializer.CustomJsonMapper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import play.libs.Json;

public class ExtractionRulesTest {

    static String extract(LIMIT_POSITION position, String regex) {
        List<PageText> pages = List.of(new PageText(0), new PageText(1));
        pages.get(0).append("Total: 10,00\nTotal: 20,00", null);
        pages.get(1).append("Total: 30,00", null);
        Value v = new DocIndexExtractorImpl("t", "t", DocIndexType.AMOUNT, position, List.of(new AOBRegex(regex))).extract(pages, null).getValue();
        return v == null ? null : v.getText();
    }

    @Test
    public void limitPositionGroupsAndIdentifiers() {
        String regex = "total\\s*:\\s*([\\d,]+)";
        assertEquals("10,00 30,00 10,00 30,00", extract(LIMIT_POSITION.FIRST_MATCH, regex) + " " + extract(LIMIT_POSITION.LAST_MATCH, regex) + " "
                + extract(LIMIT_POSITION.FIRST_PAGE, regex) + " " + extract(LIMIT_POSITION.LAST_PAGE, regex));
        assertEquals("20", extract(LIMIT_POSITION.FIRST_MATCH, "(total): (?<value>20)"));
        assertNull(extract(LIMIT_POSITION.FIRST_PAGE, "30,00"));
        AOBRegex vat = ThirdPart.identifierRegex("FR 12 345 678 901");
        assertEquals(1, vat.find("TVA: FR12-345.678901 ").size());
        assertTrue(vat.find("FR123456789012").isEmpty());
    }

    @Test
    public void dateAndAmountFormats() {
        for (String date : List.of("15/03/2024", "15 mars 2024", "March 15, 2024")) {
            assertEquals("2024-03-15", AIndexInfo.formatDate(date));
        }
        assertNull(AIndexInfo.formatDate("31/02/2024"));
        String[][] amounts = { { "1.234,56", "1234.56" }, { "1,234.56", "1234.56" }, { "1,234", "1234.00" }, { "12,5", "12.50" }, { "-12,00 €", "-12.00" } };
        for (String[] a : amounts) {
            assertEquals(a[1], AIndexInfo.formatAmount(a[0]));
        }
        assertNull(AIndexInfo.formatAmount("n/a"));
        AIndexInfo currency = new AIndexInfo("c", "c", DocIndexType.CURRENCY, new Value("€", null));
        currency.format();
        assertEquals("EUR", currency.getFormattedValue());
    }

    static FlatDocumentIndexes indexes(String number, String total) {
        FlatDocumentIndexes f = new FlatDocumentIndexes();
        f.setIndexes(List.of(new AIndexInfo("number", "n", DocIndexType.TEXT, new Value(number, null)), new AIndexInfo("total", "t", DocIndexType.AMOUNT, new Value(total, null))));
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
    public void updateMessagesAreReadable() throws Exception {
        new CustomJsonMapper() {
        };
        List<Object> values = new ArrayList<>();
        for (String m : List.of("'ADD_INDEX','indexUpdateId':1,'value':{'id':'n','type':'DATE','regexes':[{'regex':'x'}]}", "'ADD_RULE','indexUpdateId':'n','value':{'regex':'x'}",
                "'TEMPLATE_KEYWORD_CHANGE','indexUpdateId':'n','value':[{'keyword':'k'}]", "'TEMPLATE_OVERRIDE_ALL','indexUpdateId':'n','value':{'id':'65f0a0a0a0a0a0a0a0a0a0a0'}")) {
            values.add(Json.fromJson(Json.parse(("{'indexUpdateMessageKey':" + m + "}").replace('\'', '"')), IndexUpdateMessage.class).getValue());
        }
        assertEquals(DocIndexType.DATE, ((DocIndexExtractorImpl) values.get(0)).getType());
        assertTrue(((DetectorRule) values.get(1)).matches("X"));
        assertEquals("k", ((ITemplateKeyword[]) values.get(2))[0].getKeyword());
        assertEquals("65f0a0a0a0a0a0a0a0a0a0a0", ((Template) values.get(3)).getIdString());
    }
}
