package flipboard.model;

import java.util.Map;

/** Metric URLs of an ad item, one per tracked event. */
public class AdMetricValues {
    public String viewed;
    public String tap_to_expand;
    public String rewind;
    public String pause;
    private String comment;
    /** Playback percent ("0", "25", ...) to its impression URL. */
    public Map<String, String> playback_percent;

    public String getComment() {
        return comment;
    }

    /** Position is the quartile, 0 to 4, whose URL is listed under its percent (0, 25, ... 100). */
    public String getImpressionForPosition(int position) {
        return playback_percent == null ? null : playback_percent.get(String.valueOf(position * 25));
    }
}
