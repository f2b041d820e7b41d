/*
 * A plain mutable width and height pair; the no-argument form leaves both at 0, and toString
 * prints, for example, 640x480.
 */
package com.tencent.tcic;

/**
 * A width and height in pixels.
 */
public class Size {
    public int width;
    public int height;

    public Size() {
    }

    public Size(int width, int height) {
        this.width = width;
        this.height = height;
    }

    @Override
    public String toString() {
        return width + "x" + height;
    }
}
