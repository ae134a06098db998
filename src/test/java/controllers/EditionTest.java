package controllers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.fasterxml.jackson.databind.JsonNode;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.junit.Test;

import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

/** Split, merge and rotation of stored documents, through the routes. */
public class EditionTest extends DocumentFixture {

    private String text(String id) throws Exception {
        byte[] content = instance(DocumentFileDaoFactory.class).create(context()).getById(dao.getById(id).getFileId()).getContent();
        try (PDDocument pdf = Loader.loadPDF(content)) {
            return new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ").trim();
        }
    }

    @Test
    public void splitMakesOneDocumentPerPageList() throws Exception {
        DocumentBean original = store(DocumentState.WORKFLOW_DONE, "one", "two", "three");
        JsonNode ids = json(call("PUT", "/ws/document/split", token, Json.parse("{\"idBean\":\"" + original.getIdString()
                + "\",\"pageCouple\":[[\"1\"],[\"2\",\"3\"]],\"reinterpretMergedDocument\":false}")));
        assertEquals(2, ids.size());
        assertEquals("one", text(ids.get(0).asText()));
        assertEquals("two three", text(ids.get(1).asText()));
        assertEquals(buyer.getIdString(), dao.getById(ids.get(1).asText()).getBuyer().getIdString());
        assertEquals(DocumentState.DELETE_MANUAL, dao.getById(original.getId()).getState());
        assertEquals(DocumentState.WORKFLOW_DONE, dao.getById(original.getId()).getPreviousState());
        DocumentBean two = store(DocumentState.WORKFLOW_DONE, "one", "two");
        assertThrows(RuntimeException.class, () -> call("PUT", "/ws/document/split", token, Json.parse("{\"idBean\":\"" + two.getIdString()
                + "\",\"pageCouple\":[[\"2\",\"3\"]],\"reinterpretMergedDocument\":false}")));
        assertEquals(DocumentState.WORKFLOW_DONE, dao.getById(two.getId()).getState());
    }

    @Test
    public void mergeKeepsThePagesInTheGivenOrder() throws Exception {
        DocumentBean a = store(DocumentState.WORKFLOW_DONE, "one");
        DocumentBean b = store(DocumentState.WORKFLOW_DONE, "two", "three");
        Result r = call("PUT", "/ws/document/merge", token, Json.parse("{\"idBeans\":[\"" + b.getIdString() + "\",\"" + a.getIdString()
                + "\"],\"reinterpretMergedDocument\":false}"));
        assertEquals(200, r.status());
        String merged = Helpers.contentAsString(r);
        assertEquals("two three one", text(merged));
        assertEquals(3, dao.getById(merged).getNbPage());
        assertEquals(DocumentState.DELETE_MANUAL, dao.getById(a.getId()).getState());
    }

    @Test
    public void rotatedPageGivesATurnedImage() throws Exception {
        DocumentBean bean = store(DocumentState.WORKFLOW_DONE, "one");
        String uri = "/ws/document/image/png/" + bean.getIdString() + "/0";
        BufferedImage before = ImageIO.read(new ByteArrayInputStream(Helpers.contentAsBytes(call("GET", uri, token, null)).toArray()));
        assertTrue(before.getHeight() > before.getWidth());
        Result r = call("PUT", "/ws/document/page/rotate", token, Json.parse("{\"idDocument\":\"" + bean.getIdString() + "\",\"rotations\":{\"0\":90}}"));
        assertEquals(200, r.status());
        BufferedImage after = ImageIO.read(new ByteArrayInputStream(Helpers.contentAsBytes(call("GET", uri, token, null)).toArray()));
        assertTrue(after.getWidth() > after.getHeight());
        assertEquals(500, call("PUT", "/ws/document/page/rotate", token, Json.parse("{\"idDocument\":\"" + new org.bson.types.ObjectId()
                + "\",\"rotations\":{\"0\":90}}")).status());
    }
}
