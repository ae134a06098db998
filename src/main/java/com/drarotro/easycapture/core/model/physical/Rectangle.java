package com.drarotro.easycapture.core.model.physical;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * An area in PDF points, measured from the top left corner of a page (page is zero-based).
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Rectangle {

    private double x;
    private double y;
    private double width;
    private double height;
    private int page;

    public Rectangle() {
    }

    public Rectangle(double x, double y, double width, double height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public double getX() { return x; }
    public void setX(double x) { this.x = x; }
    public double getY() { return y; }
    public void setY(double y) { this.y = y; }
    public double getWidth() { return width; }
    public void setWidth(double width) { this.width = width; }
    public double getHeight() { return height; }
    public void setHeight(double height) { this.height = height; }
    public int getPage() { return page; }
    public void setPage(int page) { this.page = page; }
}
