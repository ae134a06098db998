/*
 * Reads a PDF into one PageText per page with PDFBox. Each PageText keeps the page's text together
 * with a position list of the same length, one TextPosition per char and null for inserted spaces
 * and newlines. rectangle and textIn depend on that alignment to map char offsets back to page
 * geometry. read fetches the file from the service and sorts text by position. It deletes the file
 * whether or not loading succeeds.
 */
package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.model.physical.Rectangle;
import com.drarotro.easycapture.core.services.document.IDocumentBeanService;
import com.drarotro.module.pdf.PDFTools;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/** The text of one PDF page, each character with its position on the page (null for the separators). */
public class PageText {

    /**
     * 0-based index, equal to this page's position in the list read returns.
     */
    private final int page;
    private final StringBuilder text = new StringBuilder();
    /**
     * Invariant: positions.size() always equals text.length(), because append adds one entry per
     * char.
     */
    private final List<TextPosition> positions = new ArrayList<>();

    public PageText(int page) {
        this.page = page;
    }

    /**
     * Throws IOException when the service has no file for the ID. Otherwise the file is deleted in
     * the finally block, even if loading or stripping fails.
     */
    public static List<PageText> read(IDocumentBeanService service, String fileId) throws IOException {
        var file = service.getFileById(fileId);
        if (file == null) {
            throw new IOException("The source file of the document is missing");
        }
        List<PageText> pages = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(file)) {
            PDFTextStripper stripper = new PDFTextStripper() {
                // Set by startPage, which PDFBox calls before writing any text of that page.
                PageText current;

                @Override
                protected void startPage(PDPage p) {
                    pages.add(current = new PageText(pages.size()));
                }

                @Override
                protected void writeString(String s, List<TextPosition> textPositions) {
                    // The s argument is ignored and the text is rebuilt from each position's own
                    // unicode, so every char is tied to its glyph.
                    textPositions.forEach(t -> current.append(t.getUnicode(), t));
                }

                @Override
                protected void writeWordSeparator() {
                    current.append(" ", null);
                }

                @Override
                protected void writeLineSeparator() {
                    current.append("\n", null);
                }
            };
            // Sorting by position makes text order follow the page layout rather than the content
            // stream order.
            stripper.setSortByPosition(true);
            // The returned string is discarded; the overrides above fill pages as a side effect.
            stripper.getText(document);
        } finally {
            file.delete();
        }
        return pages;
    }

    public void append(String s, TextPosition position) {
        text.append(s);
        // chars() counts UTF-16 units, so a two-char ligature such as "fi" adds two entries that
        // share one position, which keeps offsets aligned with text.
        s.chars().forEach(c -> positions.add(position));
    }

    public String getText() {
        return text.toString();
    }

    public Rectangle rectangle(int start, int end) {
        // start and end are offsets into getText(), as returned by AOBRegex spans; the list passed
        // is a subList view.
        return PDFTools.box(positions.subList(start, end), page);
    }

    public String textIn(Rectangle z) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < positions.size(); i++) {
            TextPosition t = positions.get(i);
            // The ternary binds last. A separator (null) is kept only after some text has been
            // collected, which drops leading separators. A glyph is kept when its horizontal
            // centre and its vertical centre (y minus half height) both fall inside the zone.
            if (t == null ? sb.length() > 0 : inside(z.getX(), z.getWidth(), t.getXDirAdj() + t.getWidthDirAdj() / 2)
                    && inside(z.getY(), z.getHeight(), t.getYDirAdj() - t.getHeightDir() / 2)) {
                sb.append(text.charAt(i));
            }
        }
        // Runs of separators between kept glyphs collapse to one space, and trailing ones are
        // trimmed away.
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    /**
     * Both bounds are inclusive.
     */
    private static boolean inside(double start, double length, double v) {
        return v >= start && v <= start + length;
    }
}
