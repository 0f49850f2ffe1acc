/*
 * Public fields with no initial values: the strings and subsections start null and both flags
 * start false, so readers must null-check each one.
 */
package flipboard.model;

import java.util.List;

/** A section as favorites and tables of contents describe it. */
public class FeedSection {
    public String remoteid;
    public String todayFeed;
    public String feedType;
    public String service;
    public String title;
    public String description;
    public String image;
    public String boardId;
    public boolean _private;
    public boolean dynamicFeed;
    public String mastheadLogoLight;
    public String mastheadLogoDark;
    public String mastheadAvatarImageLight;
    public List<TopicInfo> subsections;
}
