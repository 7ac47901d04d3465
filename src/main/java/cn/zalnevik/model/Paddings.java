/*
 * Holds four edge values and a spacing value as plain ints with getters and setters. ThemeAdapter
 * reuses instances as menu entries, reading right as a string resource and bottom as an image
 * resource, and hiding any entry whose right is zero.
 */
package cn.zalnevik.model;

public class Paddings {

    private int top;
    private int left;
    private int right;
    private int bottom;

    private int spacing;

    public int getSpacing() {
        return spacing;
    }

    public void setSpacing(int spacing) {
        this.spacing = spacing;
    }

    public int getTop() {
        return top;
    }

    public void setTop(int top) {
        this.top = top;
    }

    public int getLeft() {
        return left;
    }

    public void setLeft(int left) {
        this.left = left;
    }

    public int getRight() {
        return right;
    }

    public void setRight(int right) {
        this.right = right;
    }

    public int getBottom() {
        return bottom;
    }

    public void setBottom(int bottom) {
        this.bottom = bottom;
    }

}
