/*
 * Stand-in for the HEIF metadata reader's entity (package com.marx.jt), which no registry here
 * serves: the stored size of a HEIF image and its EXIF orientation.
 */
package com.marx.jt.entity;

public class ImageSimpleMeta {

    private final int width;
    private final int height;
    private final int orientation;

    public ImageSimpleMeta(int width, int height, int orientation) {
        this.width=width;
        this.height=height;
        this.orientation=orientation;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    /**
     * The EXIF orientation, 1 to 8.
     */
    public int getOrientation() {
        return orientation;
    }
}
