/*
 * Reads PDF files with PDFBox: page sizes, page rendering to image bytes, text inside a rectangle,
 * and case-insensitive search. search passes the glyph positions of each match to box, which
 * returns a rectangle on a zero-based page.
 */
package com.drarotro.module.pdf;

import com.drarotro.easycapture.core.model.physical.RDocument;
import com.drarotro.easycapture.core.model.physical.Rectangle;

import java.awt.geom.Rectangle2D;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.imageio.ImageIO;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.ImageType;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.PDFTextStripperByArea;
import org.apache.pdfbox.text.TextPosition;

/** PDF reading with PDFBox; pages are zero-based. */
public final class PDFTools {

    /** Each page's size (rotation applied); throws for a file that is not a PDF. */
    public static RDocument layout(File file) throws IOException {
        try (PDDocument doc = Loader.loadPDF(file)) {
            RDocument res = new RDocument();
            for (PDPage page : doc.getPages()) {
                PDRectangle box = page.getCropBox();
                // Pages rotated by 90 or 270 degrees swap width and height, e.g. a 595 x 842 crop
                // box rotated 90 gives 842 x 595.
                boolean turned = page.getRotation() % 180 != 0;
                Rectangle r = new Rectangle(0, 0, turned ? box.getHeight() : box.getWidth(), turned ? box.getWidth() : box.getHeight());
                r.setPage(res.getPages().size());
                res.getPages().add(r);
            }
            // The document rectangle is the first page, or an empty Rectangle when the PDF has no
            // pages.
            res.setRectangle(res.getPages().isEmpty() ? new Rectangle() : res.getPages().get(0));
            return res;
        }
    }

    public static byte[] renderPage(File file, int page, int dpi, ImgFormat format) throws IOException {
        try (PDDocument doc = Loader.loadPDF(file); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // PDFBox scales by dpi/72, so 144 dpi renders a 595 x 842 point page at about 1190 x
            // 1684 pixels. The extension also serves as the ImageIO format name.
            ImageIO.write(new PDFRenderer(doc).renderImageWithDPI(page, dpi, ImageType.RGB), format.getExtension(), out);
            return out.toByteArray();
        }
    }

    public static String textOfArea(PDDocument doc, int page, Rectangle area) throws IOException {
        PDFTextStripperByArea stripper = new PDFTextStripperByArea();
        stripper.setSortByPosition(true);
        // The region uses PDFBox text coordinates, with y measured down from the top of the page.
        stripper.addRegion("area", new Rectangle2D.Double(area.getX(), area.getY(), area.getWidth(), area.getHeight()));
        stripper.extractRegions(doc.getPage(page));
        return stripper.getTextForRegion("area").trim();
    }

    /** Each occurrence (case ignored) within a line. */
    public static List<Rectangle> search(PDDocument doc, String text) throws IOException {
        List<Rectangle> res = new ArrayList<>();
        String wanted = text.toLowerCase(Locale.ROOT);
        PDFTextStripper stripper = new PDFTextStripper() {
            @Override
            protected void writeString(String line, List<TextPosition> positions) throws IOException {
                String lower = line.toLowerCase(Locale.ROOT);
                // Searching again from i + 1 finds overlapping matches, e.g. aa twice in aaa. An
                // empty search text matches nothing.
                for (int i = lower.indexOf(wanted); i >= 0 && !wanted.isEmpty(); i = lower.indexOf(wanted, i + 1)) {
                    int end = i + wanted.length();
                    // The lowercased line and the glyph list need not match one to one, so a match
                    // running past the last position is skipped. getCurrentPageNo counts from 1.
                    if (end <= positions.size()) {
                        res.add(box(positions.subList(i, end), getCurrentPageNo() - 1));
                    }
                }
            }
        };
        stripper.setSortByPosition(true);
        stripper.getText(doc);
        return res;
    }

    /** The box around the characters on the page (null positions skipped), null when there is none. */
    public static Rectangle box(List<TextPosition> positions, int page) {
        // x1 starts below any real coordinate, so it stays negative only when no non-null position
        // was seen.
        double x0 = Double.MAX_VALUE, y0 = Double.MAX_VALUE, x1 = -1, y1 = -1;
        for (TextPosition t : positions) {
            if (t != null) {
                x0 = Math.min(x0, t.getXDirAdj());
                // YDirAdj is the baseline measured from the top. Example: glyphs at x 100 and 106,
                // width 6, baseline 200 and height 10 give a box at 100, 190 that is 12 wide and
                // 10 high.
                y0 = Math.min(y0, t.getYDirAdj() - t.getHeightDir());
                x1 = Math.max(x1, t.getXDirAdj() + t.getWidthDirAdj());
                y1 = Math.max(y1, t.getYDirAdj());
            }
        }
        if (x1 < 0) {
            return null;
        }
        Rectangle r = new Rectangle(x0, y0, x1 - x0, y1 - y0);
        r.setPage(page);
        return r;
    }
}
