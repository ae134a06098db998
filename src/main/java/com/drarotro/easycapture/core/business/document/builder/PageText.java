package com.drarotro.easycapture.core.business.document.builder;

import com.drarotro.easycapture.core.model.physical.Rectangle;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.pdfbox.text.TextPosition;

/**
 * The text of one PDF page in reading order, each character with its position on the page (points, origin top left).
 */
public class PageText {

    private final int page;
    private final StringBuilder text = new StringBuilder();
    private final List<TextPosition> positions = new ArrayList<>();

    public PageText(int page) {
        this.page = page;
    }

    /**
     * @return the pages of the PDF file
     * @throws IOException when the file is not a readable PDF
     */
    public static List<PageText> read(File pdf) throws IOException {
        List<PageText> pages = new ArrayList<>();
        try (PDDocument document = Loader.loadPDF(pdf)) {
            for (int p = 0; p < document.getNumberOfPages(); p++) {
                PageText pageText = new PageText(p);
                PDFTextStripper stripper = new PDFTextStripper() {
                    @Override
                    protected void writeString(String s, List<TextPosition> textPositions) {
                        textPositions.forEach(t -> pageText.append(t.getUnicode(), t));
                    }

                    @Override
                    protected void writeWordSeparator() {
                        pageText.append(" ", null);
                    }

                    @Override
                    protected void writeLineSeparator() {
                        pageText.append("\n", null);
                    }
                };
                stripper.setSortByPosition(true);
                stripper.setStartPage(p + 1);
                stripper.setEndPage(p + 1);
                stripper.getText(document);
                pages.add(pageText);
            }
        }
        return pages;
    }

    public void append(String s, TextPosition position) {
        for (int i = 0; i < s.length(); i++) {
            text.append(s.charAt(i));
            positions.add(position);
        }
    }

    public int getPage() {
        return page;
    }

    public String getText() {
        return text.toString();
    }

    /**
     * @return the zone covering the characters from start (included) to end (excluded), null if none is placed
     */
    public Rectangle rectangle(int start, int end) {
        double left = Double.MAX_VALUE, top = Double.MAX_VALUE, right = -1, bottom = -1;
        for (int i = start; i < end && i < positions.size(); i++) {
            TextPosition t = positions.get(i);
            if (t != null) {
                left = Math.min(left, t.getXDirAdj());
                top = Math.min(top, t.getYDirAdj() - t.getHeightDir());
                right = Math.max(right, t.getXDirAdj() + t.getWidthDirAdj());
                bottom = Math.max(bottom, t.getYDirAdj());
            }
        }
        if (right < 0) {
            return null;
        }
        Rectangle r = new Rectangle(left, top, right - left, bottom - top);
        r.setPage(page);
        return r;
    }

    /**
     * @return the text of the characters whose centre lies in the zone, separators kept between them
     */
    public String textIn(Rectangle zone) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < positions.size(); i++) {
            TextPosition t = positions.get(i);
            if (t == null ? sb.length() > 0 : inside(zone, t.getXDirAdj() + t.getWidthDirAdj() / 2, t.getYDirAdj() - t.getHeightDir() / 2)) {
                sb.append(text.charAt(i));
            }
        }
        return sb.toString().replaceAll("\\s+", " ").trim();
    }

    private static boolean inside(Rectangle zone, double x, double y) {
        return x >= zone.getX() && x <= zone.getX() + zone.getWidth() && y >= zone.getY() && y <= zone.getY() + zone.getHeight();
    }
}
