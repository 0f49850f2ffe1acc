package flipboard.model;

import java.util.List;

/** VAST tracking URLs of a video ad. */
public class Tracking {
    public List<String> start;
    public List<String> firstQuartile;
    public List<String> midpoint;
    public List<String> thirdQuartile;
    public List<String> complete;
    public List<String> fullscreen;
    public List<String> pause;
}
