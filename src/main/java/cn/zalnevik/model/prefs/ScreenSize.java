/*
 * Static store of the screen width and height; the setters truncate floats to int, e.g. 1079.9
 * becomes 1079.
 */
package cn.zalnevik.model.prefs;

public class ScreenSize {

    private static int width;
    private static int height;

    public static int getWidth() {
        return width;
    }

    public static void setWidth(float width) {
        ScreenSize.width = (int) width;
    }

    public static int getHeight() {
        return height;
    }

    public static void setHeight(float height) {
        ScreenSize.height = (int) height;
    }

}
