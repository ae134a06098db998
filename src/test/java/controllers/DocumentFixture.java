/*
 * Gives the document tests a saved buyer, an administrator session token and a DAO for stored
 * documents, all rebuilt before each test by setUp. pdf renders one A4 page per string, each
 * holding only that string. store writes such a PDF to a temporary file, saves it through the file
 * DAO, and saves a DocumentBean pointing at it in the requested state. json checks a controller
 * result for status 200 and parses its body.
 */
package controllers;

import static org.junit.Assert.assertEquals;

import com.drarotro.easycapture.core.dao.bean.DocumentBeanDao;
import com.drarotro.easycapture.core.dao.bean.DocumentBeanDaoFactory;
import com.drarotro.easycapture.core.dao.bean.DocumentFileDaoFactory;
import com.drarotro.easycapture.core.dao.corporate.BuyerDAOFactory;
import com.drarotro.easycapture.core.model.bean.DocumentBean;
import com.drarotro.easycapture.core.model.bean.DocumentState;
import com.drarotro.easycapture.core.model.part.Buyer;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.apache.pdfbox.pdmodel.font.Standard14Fonts;
import org.junit.Before;

import play.libs.Json;
import play.mvc.Result;
import play.test.Helpers;

/** A buyer, the administrator's token and stored PDF documents. */
public abstract class DocumentFixture extends OBTestBase {

    protected Buyer buyer;
    protected String token;
    protected DocumentBeanDao dao;

    @Before
    public void setUp() {
        buyer = instance(BuyerDAOFactory.class).create(context()).save(new Buyer("ACME"));
        token = login();
        dao = instance(DocumentBeanDaoFactory.class).create(context());
    }

    /**
     * Each string becomes its own page, so pdf("a", "b") gives a two-page document. With no
     * argument, the document has no page at all.
     */
    protected static byte[] pdf(String... pages) throws Exception {
        try (PDDocument doc = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            for (String text : pages) {
                PDPage page = new PDPage(PDRectangle.A4);
                doc.addPage(page);
                try (PDPageContentStream cs = new PDPageContentStream(doc, page)) {
                    cs.beginText();
                    cs.setFont(new PDType1Font(Standard14Fonts.FontName.HELVETICA), 12);
                    // Text starts 72 points (one inch) from the left and 700 points up the
                    // 842-point-high A4 page, which puts it near the top.
                    cs.newLineAtOffset(72, 700);
                    cs.showText(text);
                    cs.endText();
                }
            }
            doc.save(out);
            return out.toByteArray();
        }
    }

    /**
     * nbPage is the number of strings, which matches the pages pdf rendered.
     */
    protected DocumentBean store(DocumentState state, String... pages) throws Exception {
        File file = Files.write(File.createTempFile("doc", ".pdf").toPath(), pdf(pages)).toFile();
        DocumentBean bean = new DocumentBean();
        bean.setBuyer(buyer);
        bean.setFilename("doc.pdf");
        bean.setFileId(instance(DocumentFileDaoFactory.class).create(context()).save(file, "doc.pdf", "application/pdf"));
        bean.setNbPage(pages.length);
        bean.setCreation(new Date());
        // Setting the state directly lets a test start a document at any step, such as done or
        // trashed, without running the workflow.
        bean.changeState(state);
        // The temporary file is removed once the file DAO has returned its id.
        file.delete();
        return dao.save(bean);
    }

    protected JsonNode json(Result r) {
        // The body is the assertion message, so a failing status shows the server's reply.
        assertEquals(Helpers.contentAsString(r), 200, r.status());
        return Json.parse(Helpers.contentAsString(r));
    }
}
