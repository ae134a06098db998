/*
 * Pairs a single rectangle with a list of page rectangles; the list starts empty, so getPages is
 * non-null unless setPages is given null.
 */
package com.drarotro.easycapture.core.model.physical;

import java.util.ArrayList;
import java.util.List;

public class RDocument {

    private Rectangle rectangle;
    private List<Rectangle> pages = new ArrayList<>();

    public Rectangle getRectangle() { return rectangle; }
    public void setRectangle(Rectangle p) { rectangle = p; }
    public List<Rectangle> getPages() { return pages; }
    public void setPages(List<Rectangle> p) { pages = p; }
}
