/*
 * A Jackson bean that skips unknown JSON properties; the no-argument constructor and the setters
 * let Jackson fill every field, including page.
 */
package com.drarotro.easycapture.core.model.physical;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/** An area in PDF points from the top left of a zero-based page. */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rectangle {

    private double x, y, width, height;
    private int page;

    public Rectangle() {
    }

    /**
     * Leaves page at its default 0, the first page, unless setPage is called afterwards.
     */
    public Rectangle(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() { return x; }
    public void setX(double p) { x = p; }
    public double getY() { return y; }
    public void setY(double p) { y = p; }
    public double getWidth() { return width; }
    public void setWidth(double p) { width = p; }
    public double getHeight() { return height; }
    public void setHeight(double p) { height = p; }
    public int getPage() { return page; }
    public void setPage(int p) { page = p; }
}
