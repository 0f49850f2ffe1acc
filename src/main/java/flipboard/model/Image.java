package flipboard.model;

/** An image reference as the server sends it. */
public class Image {
    public String image;
    public int width;
    public int height;
}
