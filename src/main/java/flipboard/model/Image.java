package flipboard.model;

/** An image reference as the server sends it. */
public class Image {
    public String image;
    public int width;
    public int height;
    /** The point to keep in view when cropped, as fractions of the width and height; null for none. */
    public android.graphics.PointF focus;
}
