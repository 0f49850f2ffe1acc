package flipboard.model;

import java.util.List;

/** A board: a user-made section built from topics. */
public class BoardInfo {
    public String boardId;
    public String remoteid;
    public String title;
    public int version;
    public TopicInfo rootTopic;
    public List<TopicInfo> subsections;
}
