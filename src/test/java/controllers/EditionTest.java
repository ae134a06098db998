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

/** Split, merge and rotation through the routes. */
public class EditionTest extends DocumentFixture {

    private String text(String id) throws Exception {
        try (PDDocument pdf = Loader.loadPDF(instance(DocumentFileDaoFactory.class).create(context()).getById(dao.getById(id).getFileId()).getContent())) {
            return new PDFTextStripper().getText(pdf).replaceAll("\\s+", " ").trim();
        }
    }

    private Result split(DocumentBean bean, String pageCouple) {
        return call("PUT", "/ws/document/split", token, Json.parse("{\"idBean\":\"" + bean.getIdString() + "\",\"pageCouple\":" + pageCouple
                + ",\"reinterpretMergedDocument\":false}"));
    }

    @Test
    public void splitAndMergeMakeNewDocumentsOfThePages() throws Exception {
        DocumentBean original = store(DocumentState.WORKFLOW_DONE, "one", "two", "three");
        JsonNode ids = json(split(original, "[[\"1\"],[\"2\",\"3\"]]"));
        assertEquals("one", text(ids.get(0).asText()));
        assertEquals("two three", text(ids.get(1).asText()));
        assertEquals(DocumentState.DELETE_MANUAL, dao.getById(original.getId()).getState());
        String merged = Helpers.contentAsString(call("PUT", "/ws/document/merge", token, Json.parse("{\"idBeans\":[" + ids.get(1) + "," + ids.get(0)
                + "],\"reinterpretMergedDocument\":false}")));
        assertEquals("two three one", text(merged));
        DocumentBean two = store(DocumentState.WORKFLOW_DONE, "one", "two");
        assertThrows(RuntimeException.class, () -> split(two, "[[\"2\",\"3\"]]"));
        assertEquals(DocumentState.WORKFLOW_DONE, dao.getById(two.getId()).getState());
    }

    private BufferedImage image(String uri) throws Exception {
        return ImageIO.read(new ByteArrayInputStream(Helpers.contentAsBytes(call("GET", uri, token, null)).toArray()));
    }

    @Test
    public void rotatedPageGivesATurnedImage() throws Exception {
        String id = store(DocumentState.WORKFLOW_DONE, "one").getIdString();
        String uri = "/ws/document/image/png/" + id + "/0";
        assertTrue(image(uri).getHeight() > image(uri).getWidth());
        String rotate = "{\"idDocument\":\"%s\",\"rotations\":{\"0\":90}}";
        assertEquals(200, call("PUT", "/ws/document/page/rotate", token, Json.parse(String.format(rotate, id))).status());
        BufferedImage after = image(uri);
        assertTrue(after.getWidth() > after.getHeight());
        assertEquals(500, call("PUT", "/ws/document/page/rotate", token, Json.parse(String.format(rotate, new org.bson.types.ObjectId()))).status());
    }
}
